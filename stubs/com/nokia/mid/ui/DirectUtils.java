// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils that a Nokia device provides;
// used only to build and to run in an emulator. Only the members the game calls are here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    /** Returns a DirectGraphics that draws through g, so g's clip and translation hold. */
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawPixels(short[] pixels, boolean transparency, int offset,
                                   int scanlength, int x, int y, int width, int height,
                                   int manipulation, int format)
            {
                if (width <= 0 || height <= 0)
                    return;
                // Only the flips are read: rotation bits are ignored and format is never checked,
                // unlike a device.
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++)
                {
                    int src = offset + (flipV ? height - 1 - row : row) * scanlength;
                    for (int col = 0; col < width; col++)
                    {
                        int p = pixels[src + (flipH ? width - 1 - col : col)] & 0xFFFF;
                        int a = transparency ? (p >> 12) * 0x11 : 0xFF;
                        argb[row * width + col] = (a << 24) | ((p >> 8) & 0xF) * 0x110000
                                | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                    }
                }
                // Through an image rather than drawRGB: MicroEmulator 2.0.4's drawRGB ignores
                // the translation, the clip and the alpha.
                g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
                            Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
