import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
	public int lineSpacing = 0;
	public static int maxLineWidth, textHeight;
	/**
	 * These are static and shared by every font. While set, they restrict every later measure or
	 * draw to [rangeStart, rangeEnd).
	 */
	public static int rangeStart = -1, rangeEnd = -1;

	public byte[] charMap;
	private int letterSpacing = 1;

	// frame data
	public int frameCount;
	public byte[] widths, heights;											// frame w/h data
	public byte[] partData, groupData;										// frame part/group data
	public byte[] partCounts, groupCounts;									// frame/group part/group counts
	public short[] partStarts, groupStarts;									// parts, groups start array for a frame
	public byte[] partFlags;												// part flags as 4 bytes

	// palette data
	public int paletteCount, currentPalette;
	public short[][] palettes;
	public boolean hasTransparency;

	// frame pixel data
	public short pixelFormat;
	public byte[] pixelData;
	public short[] pixelOffsets;

	// shared buffer for decoding frames that are not cached
	public static short[] sharedPixels = new short[48 * 64];
	/**
	 * A null palette row or frame entry falls back to decoding on every draw.
	 */
	public short[][][] frameCache; // palette, frame



	public final void load(byte[] data, int offset)
	{
		try
		{
			// skip header bytes
			offset += 6;
			// All counts are 16-bit little-endian.
			frameCount = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);

			if (frameCount > 0)
			{
				widths = new byte[frameCount];
				heights = new byte[frameCount];
				for (int i = 0; i < frameCount; i++) { widths[i] = data[offset++]; heights[i] = data[offset++]; }
			}

			int size = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
			if (size > 0)
			{
				// Each part takes 4 bytes: frame or group id, signed x offset, signed y offset,
				// flags.
				partData = new byte[size << 2];
				System.arraycopy(data, offset, partData, 0, partData.length);
				offset += partData.length;
			}

			size = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
			if (size > 0)
			{
				partCounts = new byte[size];
				partStarts = new short[size];
				for (int i = 0; i < size; i++)
				{
					partCounts[i] = data[offset++];
					offset++; // unused byte
					partStarts[i] = (short)((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
				}

				// This also scales size to 4 flag bytes per entry, which the following loop relies
				// on.
				partFlags = new byte[size <<= 2];
				for (int i = 0; i < size; i++) partFlags[i] = data[offset++];
			}

			size = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
			if (size > 0)
			{
				// Each group entry takes 5 bytes, and drawGroupTransformed reads it at index times
				// 5.
				groupData = new byte[size *= 5];
				System.arraycopy(data, offset, groupData, 0, groupData.length);
				offset += groupData.length;
			}

			size = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
			if (size > 0)
			{
				groupCounts = new byte[size];
				groupStarts = new short[size];
				for (int i = 0; i < size; i++)
				{
					groupCounts[i] = data[offset++];
					offset++; // unused byte
					groupStarts[i] = (short)((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
				}
			}

			// A file with no frames stops after the part and group tables, so palettes and pixel
			// data stay null and decodeFrame returns null.
			if (frameCount <= 0) return;

			// read palettes
			short format = (short)((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));

			paletteCount = data[offset++] & 0xFF;
			int paletteSize = data[offset++] & 0xFF;
			// There are always 16 slots, so a paletteCount above 16 throws here, and loading ends
			// through the catch with earlier fields kept.
			palettes = new short[16][];

			for (int p = 0; p < paletteCount; p++)
			{
				palettes[p] = new short[paletteSize];

				switch (format)
				{
				// 8888
				case (short)0x8888:
					for (int i = 0; i < paletteSize; i++)
					{
						int color = data[offset++] & 0xF0;
						color = (color >> 4) + (data[offset++] & 0xF0);
						color = color + ((data[offset++] & 0xF0) << 4) + ((data[offset++] & 0xF0) << 8);
						// The top nibble of each of the four bytes is packed into one 16-bit
						// value, first byte lowest. For example, bytes FF,80,40,FF give 0xF48F.
						// The top nibble is alpha, so any entry below 0xF marks the font as
						// needing transparent drawing.
						if ((color & 0xF000) != 61440) hasTransparency = true;
						palettes[p][i] = (short)(color & 65535);
					}
					break;

				// 4444
				case 0x4444:
					for (int i = 0; i < paletteSize; i++)
					{
						int color = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
						if ((color & 0xF000) != 61440) hasTransparency = true;
						palettes[p][i] = (short)(color & 65535);
					}
					break;
				}
			}

			pixelFormat = (short)((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));

			if (frameCount > 0)
			{
				pixelOffsets = new short[frameCount];
				int frameDataSize = 0;
				// The first pass only sums the per-frame sizes to get each frame's start and the
				// total, so pixelData can be allocated once. The second pass copies. Starts are
				// stored as short and read back masked, which allows up to 65535.
				int pos = offset;
				for (int i = 0; i < frameCount; i++)
				{
					size = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
					pixelOffsets[i] = (short)frameDataSize;
					pos += size;
					frameDataSize += size;
				}

				pixelData = new byte[frameDataSize];
				for (int i = 0; i < frameCount; i++)
				{
					size = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
					System.arraycopy(data, offset, pixelData, pixelOffsets[i] & 0xFFFF, size);
					offset += size;
				}
			}
		}
		catch (Exception ex)
		{
			// keep whatever was loaded so far
		}
	}



	public final void cacheRange(int dest, int start, int end, int source)
	{
		if (frameCount == 0) return;
		if (end == -1) end = frameCount - 1;

		// The cache is sized by paletteCount, so dest must be below it. An end of -1 means through
		// the last frame.
		if (frameCache == null)
			frameCache = new short[paletteCount][][];

		if (frameCache[dest] == null)
			frameCache[dest] = new short[frameCount][];

		if (source >= 0)
		{
			// Cache entries are shared by reference with the source palette, not copied.
			for (int i = start; i <= end; i++)
				frameCache[dest][i] = frameCache[source][i];
		}
		else
		{
			int oldpal = currentPalette;
			currentPalette = dest;
			for (int i = start, w, h; i <= end; i++)
			{
				w = widths[i] & 0xFF;
				h = heights[i] & 0xFF;
				if (w <= 0 || h <= 0) continue;
				// Decoding into a new buffer keeps cached frames from aliasing sharedPixels.
				// currentPalette is switched here because decodeFrame reads it, and it is restored
				// afterwards.
				frameCache[dest][i] = decodeFrame(i, 1);
			}
			currentPalette = oldpal;
		}
	}



	public final void clearCache()
	{
		// Dropping the cache makes every later draw decode into sharedPixels.
		if (frameCache != null)
			frameCache = null;
	}



	// ----

	public final int getGroupCount(int index)
	{
		return groupCounts[index] & 0xFF;
	}



	public final void drawGroupTransformed(Graphics g, int groupIndex, int partIndex, int x, int y, int transform, int h, int v)
	{
		int a = (groupStarts[groupIndex] + partIndex) * 5;
		int frameID = groupData[a] & 0xFF;

		if ((transform & 32) != 0)
		{
			h = (transform & 1) != 0? h + groupData[a + 2] : h - groupData[a + 2];
			v = (transform & 2) != 0? v + groupData[a + 3] : v - groupData[a + 3];
		}

		// & binds before ^, so only the low 4 flag bits of the entry toggle the transform.
		drawGroup(g, frameID, x - h, y - v, transform ^ groupData[a + 4] & 0xF, h, v);
	}



	public final void drawGroup(Graphics g, int index, int x, int y, int flags, int xPivot, int yPivot)
	{
		int rem = partCounts[index] & 0xFF;
		for (int i = 0; i < rem; i++)
			drawPart(g, index, i, x, y, flags, xPivot, yPivot);
	}



	private void drawPart(Graphics g, int groupID, int slotIndex, int x, int y, int flags, int xPivot, int yPivot)
	{
		// + binds before <<, so this is (start + slot) * 4.
		int pf = partStarts[groupID] + slotIndex << 2;
		int partFlags = partData[pf + 3] & 0xFF;
		int frameId = partData[pf] & 0xFF;

		x = (flags & 1) != 0? x - partData[pf + 1] : x + partData[pf + 1];
		y = (flags & 2) != 0? y - partData[pf + 2] : y + partData[pf + 2];

		// Flag 0x10 means frameId names a nested group. Flips combine by XOR, so two flips cancel.
		if ((partFlags & 0x10) != 0)
		{
			drawGroup(g, frameId, x, y, flags ^ partFlags & 0xF, xPivot, yPivot);
		}
		else
		{
			// For a flipped draw the anchor becomes the right or bottom edge, so the mirrored
			// frame extends back from the offset point.
			if ((flags & 1) != 0) x -= widths[frameId] & 0xFF;
			if ((flags & 2) != 0) y -= heights[frameId] & 0xFF;
			drawFrame(g, frameId, x, y, flags ^ partFlags & 0xF);
		}
	}



	public final void drawFrame(Graphics g, int index, int x, int y, int flags)
	{
		int w = widths[index] & 0xFF;
		int h = heights[index] & 0xFF;
		if (w <= 0 || h <= 0) return;

		// clip
		int clipX, clipY, clipW, clipH;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
		// Skip frames lying fully outside the clip before doing any decode work.
		if (x + w < clipX || y + h < clipY || x >= (clipX + clipW) || y >= (clipY + clipH))
			return;

		// final frame to draw
		short[] tmp = null;

		// try to use cached frame
		if (frameCache != null && frameCache[currentPalette] != null)
			tmp = frameCache[currentPalette][index];

		// no cache, decode
		if (tmp == null)
		{
			tmp = decodeFrame(index, 0);
			if (tmp == null) return;
		}

		// prepare for drawing
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		final int manipulation = ((((flags & 1) != 0? DirectGraphics.FLIP_HORIZONTAL : 0) +
					    ((flags & 2) != 0? DirectGraphics.FLIP_VERTICAL : 0)));

		// draw on canvas
		dg.drawPixels(tmp, hasTransparency, 0, w, x, y, w, h, manipulation, 4444);
	}



	/**
	 * Decodes a frame into a pixel buffer using the current palette.
	 *
	 * @param index
	 * @param newpixels set to 1 to decode into a new buffer for caching
	 * @return the pixel buffer, or null if no data or palette is present
	 */
	private short[] decodeFrame(int index, int newpixels)
	{
		if (pixelData == null || pixelOffsets == null)
			return null;

		int w = widths[index] & 0xFF;
		int h = heights[index] & 0xFF;

		// use tmp frame
		short[] tmp = sharedPixels;

		// use frame source
		if (newpixels == 1) tmp = new short[(w * h) + 7];

		// palette select
		short[] palette = palettes[currentPalette];
		if (palette == null)
			return null;

		int sizeDecoded = w * h, decodeStart = 0, decodeEnd = 0, pos = 0;

		byte[] bs = pixelData;

		decodeStart = pixelOffsets[index] & 0xFFFF;
		decodeEnd = sizeDecoded;
		pos = 0;

		if (pixelFormat == (short)0x27F1)
		{
			// RLE
			while (pos < decodeEnd)
			{
				int rep = bs[decodeStart++] & 0xFF;

				// In this format a byte above 127 is a run of (byte-128) copies of the next index.
				// Otherwise the byte itself is a palette index.
				if (rep > 127)
				{
					// rle
					short color = palette[bs[decodeStart++] & 0xFF];
					rep -= 128;
					while (rep-- > 0)
						tmp[pos++] = color;
				}
				else
				{
					// raw
					tmp[pos++] = palette[rep];
				}
			}
		}
		else if (pixelFormat == (short)0x1600) // 4 bit
		{
			while (pos < decodeEnd)
			{
				// unpack 2 x 4bit-pixels (*bs)
				tmp[pos++] = palette[(bs[decodeStart] >> 4) & 0xf];
				tmp[pos++] = palette[bs[decodeStart] & 0xf];
				decodeStart++;
			}
		}
		else if (pixelFormat == (short)0x400) // 2 bit
		{
			while (pos < decodeEnd)
			{
				// unpack 4 x 2bit-pixels (*bs)
				tmp[pos++] = palette[(bs[decodeStart] >> 6) & 3];
				tmp[pos++] = palette[(bs[decodeStart] >> 4) & 3];
				tmp[pos++] = palette[(bs[decodeStart] >> 2) & 3];
				tmp[pos++] = palette[bs[decodeStart] & 3];
				decodeStart++;
			}
		}
		else if(pixelFormat == 512)
		{
			while(pos < decodeEnd)
			{
				tmp[pos++] = palette[(bs[decodeStart] >> 7) & 1];
				tmp[pos++] = palette[(bs[decodeStart] >> 6) & 1];
				tmp[pos++] = palette[(bs[decodeStart] >> 5) & 1];
				tmp[pos++] = palette[(bs[decodeStart] >> 4) & 1];
				tmp[pos++] = palette[(bs[decodeStart] >> 3) & 1];
				tmp[pos++] = palette[(bs[decodeStart] >> 2) & 1];
				tmp[pos++] = palette[(bs[decodeStart] >> 1) & 1];
				tmp[pos++] = palette[bs[decodeStart] & 1];
				decodeStart++;
			}
		}

		// 8bit
		else if (pixelFormat == (short)0x5602)
		{
			while (pos < decodeEnd)
			{
				tmp[pos++] = palette[bs[decodeStart++] & 0xFF];
			}
		}

		// RLE 8 bit
		else if (pixelFormat == (short)0x56F2)
		{
			while (pos < decodeEnd)
			{
				int rep = bs[decodeStart++] & 0xFF;

				// In this format a byte above 127 is followed by (byte-128) literal indexes, while
				// a smaller byte is a run length followed by one index.
				if (rep > 127)
				{
					// raw
					rep -= 128;
					while (rep-- > 0)
						tmp[pos++] = palette[bs[decodeStart++] & 0xFF];

				}
				else
				{
					// rle
					short color = palette[bs[decodeStart++] & 0xFF];
					while (rep-- > 0)
						tmp[pos++] = color;
				}
			}
		}

		// for unknown formats the buffer is returned undecoded
		return tmp;
	}



	// ----



	/**
	 * Sets the text range to use for next flush operations.
	 *
	 * @param start
	 * @param end
	 */
	public static void setRange(int start, int end)
	{
		rangeStart = start;
		rangeEnd = end;
	}



	/**
	 * Returns the length of text given be rangeStart, rangeEnd and sets globals maxLineWidth and textHeight.
	 *
	 * @param text
	 * @param setPalette if set actual palette on canvas is altered
	 * @return max line width
	 */
	private int measureText(String text, boolean setPalette)
	{
		maxLineWidth = 0;
		textHeight = heights[0] & 0xFF;

		int x = 0;

		int start = rangeStart >= 0? rangeStart : 0;
		int end = rangeEnd >= 0? rangeEnd : text.length();
		int lspace = letterSpacing;

		for (int i = start; i < end; i++)
		{
			int c = text.charAt(i);

			// The marker and its argument add no width, and the palette is only switched when
			// setPalette is true.
			if (c == '^')
			{
				i++;
				if (setPalette)
				{
					selectPalette((byte)text.charAt(i));
					lspace = letterSpacing;
				}
				continue;
			}

			if (c > 32)
			{
				c = charMap[c] & 0xFF;
				x += getCharWidth(c) + lspace;
			}
			else if (c == 32)
				x += 2 + lspace;
			else if (c == 10)
			{
				// C-RET
				if (x > maxLineWidth) maxLineWidth = x;
				x = 0;
				textHeight += lineSpacing + (heights[0] & 0xFF);
			}
			else if (c == 1)
			{
				// C-COLOR INDEX
				i++;
			}
			else if (c == 2)
			{
				// C-INDEX
				i++;
				c = text.charAt(i);
				// Control 2 means the next char is a part index used directly, bypassing charMap.
				x += getCharWidth(c) + lspace;
			}
		}

		if (x > maxLineWidth) maxLineWidth = x;
		// Remove the spacing that follows the last glyph. For example, "AB" with widths 5 and 1
		// spacing gives 11, not 12.
		if (maxLineWidth > 0) maxLineWidth -= lspace;

		return maxLineWidth;
	}



	public final void drawText(Graphics g, String t, int ox, int oy, int align)
	{
		// Glyphs are drawn from the first part's y offset, so text is lifted by that amount.
		int x = ox, y = oy - partData[2];
		int xStart = 0;

		int lspace = letterSpacing;

		// 43 covers the MIDP anchor bits HCENTER(1), VCENTER(2), RIGHT(8) and BOTTOM(32). Left/top
		// alignment skips measuring.
		if ((align & 43) != 0)
		{
			measureText(t, false);

			if ((align & 8) != 0) ox -= maxLineWidth;
			else if ((align & 1) != 0) ox -= maxLineWidth >> 1;

			if ((align & 32) != 0) y -= textHeight;
			else if ((align & 2) != 0) y -= textHeight >> 1;
		}

		x = ox;

		xStart = x;

		int origPal = currentPalette;

		int start = rangeStart >= 0? rangeStart : 0;
		int end = rangeEnd >= 0? rangeEnd : t.length();

		for (int i = start; i < end; i++)
		{
			int c = t.charAt(i);

			if (c > 32)
			{
				// C to chars
				if (c == '^')
				{
					i++;
					selectPalette((byte)t.charAt(i));
					lspace = letterSpacing;
					continue;
				}

				c = charMap[c] & 0xFF;
				int w = getCharWidth(c);
				drawPart(g, 0, c, x, y, 0, 0, 0);
				x += w + lspace;
			}
			else if (c == 32)
			{
				// space
				x += 2 + lspace;
			}
			else if (c == 10)
			{
				// C-RET
				x = xStart;
				y += lineSpacing + (heights[0] & 0xFF);
			}
			else if (c == 1)
			{
				// C-COLOR INDEX
				i++;
				// Unlike '^', this takes the raw char value as the palette index.
				currentPalette = t.charAt(i);
			}
			else if (c == 2)
			{
				// C-INDEX
				i++;
				// draw part, no adjustments
				c = t.charAt(i);
				drawPart(g, 0, c, x, y, 0, 0, 0);
				x += getCharWidth(c) + lspace;
			}
		}

		// Palette changes made inside the string do not outlive the call.
		currentPalette = origPal;
	}



	/**
	 * Returns number of lines drawn.
	 *
	 * @param g
	 * @param t the text
	 * @param x
	 * @param y
	 * @param pos alignment flags
	 * @return number of lines
	 */
	public final int drawMultilineText(Graphics g, String t, int x, int y, int pos)
	{
		int slen = t.length();
		int rows = 0;
		// Only 100 line ends fit, so a text with more than 99 newlines throws.
		int[] eols = new int[100];

		for (int i = 0; i < slen; i++)
			if (t.charAt(i) == '\n') eols[rows++] = i;
		eols[rows++] = slen;

		int lineY = lineSpacing + (heights[0] & 0xFF);

		// Vertical alignment is applied here over all lines. Each line is then drawn through the
		// range globals, which are reset to -1 afterwards.
		if ((pos & 32) != 0) y -= lineY * (rows - 1);
		else if ((pos & 2) != 0) y -= (lineY * (rows - 1)) >> 1;

		for (int i = 0; i < rows; i++)
		{
			rangeStart = i > 0? eols[i - 1] + 1 : 0;
			rangeEnd = eols[i];
			drawText(g, t, x, y + (lineY * i), pos);
		}

		rangeStart = -1;
		rangeEnd = -1;

		return rows;
	}



	// ----



	/**
	 * Returns the length of text given be rangeStart, rangeEnd and sets globals maxLineWidth and textHeight.
	 *
	 * @param text
	 * @param setPalette if set actual palette on canvas is altered
	 * @return max line width
	 */
	public final int measureBytes(byte[] text, boolean setPalette)
	{
		maxLineWidth = 0;
		textHeight = heights[0] & 0xFF;

		int x = 0;

		int start = rangeStart >= 0? rangeStart : 0;
		int end = rangeEnd >= 0? rangeEnd : text.length;
		int lspace = letterSpacing;

		for (int i = start; i < end; i++)
		{
			int c = text[i] & 0xFF;

			if (c == '^')
			{
				i++;
				if (setPalette)
				{
					selectPalette((byte)text[i]);
					lspace = letterSpacing;
				}
				continue;
			}

			if (c > 32)
			{
				c = charMap[c] & 0xFF;
				x += getCharWidth(c) + lspace;
			}
			else if (c == 32)
				x += 2 + lspace;
			else if (c == 10)
			{
				// c-RET
				if (x > maxLineWidth) maxLineWidth = x;
				x = 0;
				textHeight += lineSpacing + (heights[0] & 0xFF);
			}
			else if (c == 1)
			{
				// c-COLOR INDEX
				i++;
			}
			else if (c == 2)
			{
				// c-INDEX
				i++;
				c = text[i] & 0xFF;
				x += getCharWidth(c) + lspace;
			}
		}

		if (x > maxLineWidth) maxLineWidth = x;
		if (maxLineWidth > 0) maxLineWidth -= lspace;

		return maxLineWidth;
	}



	public final void drawBytes(Graphics g, byte[] text, int ox, int oy, int align)
	{
		int x = ox, y = oy - partData[2];
		int xStart = 0;

		int lspace = letterSpacing;

		if ((align & 43) != 0)
		{
			measureBytes(text, false);

			if ((align & 8) != 0) ox -= maxLineWidth;
			else if ((align & 1) != 0) ox -= maxLineWidth >> 1;

			if ((align & 32) != 0) y -= textHeight;
			else if ((align & 2) != 0) y -= textHeight >> 1;
		}

		x = ox;

		xStart = x;

		int origPal = currentPalette;

		int start = rangeStart >= 0? rangeStart : 0;
		int end = rangeEnd >= 0? rangeEnd : text.length;

		for (int i = start; i < end; i++)
		{
			int c = text[i] & 0xFF;

			if (c > 32)
			{
				// c to chars
				if (c == '^')
				{
					i++;
					selectPalette((byte)text[i]);
					lspace = letterSpacing;
					continue;
				}

				c = charMap[c] & 0xFF;
				int w = getCharWidth(c);
				drawPart(g, 0, c, x, y, 0, 0, 0);
				x += w + lspace;
			}
			else if (c == 32)
			{
				// space
				x += 2 + lspace;
			}
			else if (c == 10)
			{
				// c-RET
				x = xStart;
				y += lineSpacing + (heights[0] & 0xFF);
			}
			else if (c == 1)
			{
				// c-COLOR INDEX
				i++;
				currentPalette = text[i] & 0xFF;
			}
			else if (c == 2)
			{
				// c-INDEX
				i++;
				// draw part, no adjustments
				c = text[i] & 0xFF;
				drawPart(g, 0, c, x, y, 0, 0, 0);
				x += getCharWidth(c) + lspace;
			}
		}

		currentPalette = origPal;
	}



	/**
	 * Returns number of lines drawn.
	 *
	 * @param g
	 * @param text the text
	 * @param x
	 * @param y
	 * @param pos alignment flags
	 * @return number of lines
	 */
	public final int drawMultilineBytes(Graphics g, byte[] text, int x, int y, int pos)
	{
		int slen = text.length;
		int rows = 0;
		int[] eols = new int[100];

		for (int i = 0; i < slen; i++)
			if ((text[i] & 0xFF) == '\n') eols[rows++] = i;
		eols[rows++] = slen;

		int lineY = lineSpacing + (heights[0] & 0xFF);

		if ((pos & 32) != 0) y -= lineY * (rows - 1);
		else if ((pos & 2) != 0) y -= (lineY * (rows - 1)) >> 1;

		for (int i = 0; i < rows; i++)
		{
			rangeStart = i > 0? eols[i - 1] + 1 : 0;
			rangeEnd = eols[i];
			drawBytes(g, text, x, y + (lineY * i), pos);
		}

		rangeStart = -1;
		rangeEnd = -1;

		return rows;
	}



	// ----



	/**
	 * Returns char width + spacing between chars
	 *
	 * @param charIndex
	 * @return advance in pixels
	 */
	private int getCharAdvance(int charIndex)
	{
		if (charIndex > 32)
			return getCharWidth(charMap[charIndex] & 0xFF) + letterSpacing;
		else if (charIndex == 32)
			return 2 + letterSpacing;
		else return 0;
	}



	/**
	 * Returns the width of specified range
	 *
	 * @param text
	 * @param start
	 * @param end
	 * @return width in pixels
	 */
	private int measureRange(byte[] text, int start, int end)
	{
		int bs = rangeStart;
		int be = rangeEnd;
		int bm = maxLineWidth;

		// end is inclusive, hence +1. The caller's range and maxLineWidth are saved and restored
		// because measureBytes overwrites them.
		setRange(start, end + 1);
		// Passing true lets '^' markers inside the word change currentPalette.
		measureBytes(text, true);
		int k = maxLineWidth;

		rangeStart = bs;
		rangeEnd = be;
		maxLineWidth = bm;

		// This restores the trailing spacing that measureBytes removed, so consecutive words add
		// up.
		return k + letterSpacing;
	}



	/**
	 * Returns word end index, -1 means no more word
	 *
	 * @param text
	 * @param start
	 * @return word end index
	 */
	private static int findWordEnd(byte[] text, int start)
	{
		// The returned index is the last byte of the word, inclusive.
		if (start >= text.length) return -1;

		for (int i = start; i < text.length; i++)
			if (text[i] == ' ' || text[i] == '\n') return i - 1;
		return text.length - 1;
	}



	/**
	 * Modifies input by adding newlines for fitting the screensize
	 *
	 * @param s
	 * @param screenWidth
	 * @return number of lines
	 */
	public final int wrapText(byte[] s, int screenWidth)
	{
		return wrapLines(s, screenWidth, true);
	}

	public final int wrapLines(byte[] s, int screenWidth, boolean clearNewlines)
	{
		// Clearing newlines first lets wrapping start from a single line.
		if (clearNewlines) replaceNewlines(s);

		int x = 0, lines = 1, wordStart = 0, wordEnd = 0, wordWidth = 0;

		for (int i = 0; i < s.length;)
		{
			byte b = s[i];

			if (b == 10)
			{
				x = 0;
				lines++;
				i++;
				continue;
			}
			else if (b == ' ')
			{
				x += getCharAdvance(' ');
				i++;
				continue;
			}

			// find word, if any of course
			wordStart = i;
			wordEnd = findWordEnd(s, i);

			wordWidth = measureRange(s, wordStart, wordEnd);

			// The final word in the buffer gets no trailing spacing.
			if (wordEnd == s.length - 1) wordWidth -= letterSpacing;

			// fit word
			x += wordWidth;
			// The first word is never moved, so a word wider than the screen still stays on line
			// 1.
			if (x > screenWidth && wordStart > 0)
			{
				// set previous char to \n, eg a ' ' or other
				s[wordStart - 1] = 10;
				x = wordWidth;
				lines++;
			}

			i = wordEnd + 1;
		}

		return lines;
	}

	/**
	 * Replaces all occurens of '\n' with ' '
	 *
	 * @param s
	 */
	private static void replaceNewlines(byte[] s)
	{
		for (int i = 0; i < s.length; i++)
			if (s[i] == 10) s[i] = 32;
	}



	// ----



	private int getCharWidth(int ID)
	{
		int flags = partData[(ID << 2) + 3] & 0xFF;

		if ((flags & 0x10) != 0)
		{
			int frame = partData[(ID << 2) + 0] & 0xFF;
			int rootpart = partStarts[frame] + 0;
			// Width is the frame width minus the part's x offset. For a nested group, the group's
			// first part is used.
			return (widths[partData[rootpart << 2] & 0xFF] & 0xFF) - partData[(rootpart << 2) + 1];
		}
		else
		{
			return (widths[partData[(ID << 2) + 0] & 0xFF] & 0xFF) - partData[(ID << 2) + 1];
		}
	}



	private void selectPalette(byte escape)
	{
		// script support for palettes
		if (escape >= '0' && escape <= '9')
		{
			escape -= '0'; // get numeric value
			// Only the digits '0'..'9' select a palette, clamped to the last one. Other chars
			// leave the palette unchanged.
			currentPalette = escape < paletteCount? escape : paletteCount - 1;
		}
	}
}
