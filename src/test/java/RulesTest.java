/*
 * Calls GameCanvas's private static methods through Game.call after a normal boot, so its
 * resources and tables are loaded, and checks the rules beneath the game's screens. These rules
 * are text records and placeholders, reads of resource blocks, level loading, font measuring and
 * wrapping, packing and unpacking a battle, the end-of-battle check, and the random helpers.
 * Several tests set statics by hand to put the game in an exact situation before a call.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the jobs rest on, called through GameCanvas's own methods after a normal start-up. */
@RunWith(Game.Fresh.class)
public class RulesTest {
    /**
     * Shows the two-byte pairs \1\1 and \1\0 as < and >, so expected strings stay readable.
     */
    static String text(Object bytes) { return new String((byte[]) bytes).replace("\1\1", "<").replace("\1\0", ">"); }

    static byte[] bytes(String s) { return s.getBytes(); }

    @Test public void recordsAndTheirPlaceholders() throws Throwable {
        Game.boot();
        assertEquals("Play", text(Game.call("readRecord", 0x923)));
        assertEquals("Exit", text(Game.call("readRecord", 0x929)));
        assertEquals("%s sunk!", text(Game.call("readRecord", 0x2306)));
        // formatMessage wraps each placeholder's value in the two control pairs, and %s takes the
        // name from currentEvent.
        GameCanvas.currentEvent = new byte[] {0, 0}; // a carrier
        assertEquals("<Carrier> sunk!", text(Game.call("formatMessage", Game.call("readRecord", 0x2306))));
        // With these values, %c turns cursor (9, 2) into C-10 and %t turns anchor (3, 0) into A-4.
        // %l and %o print the ships afloat of the player and of the other side, %% gives one
        // percent sign, and %z gives an empty value.
        GameCanvas.centerX2 = 9;
        GameCanvas.centerY2 = 2;
        GameCanvas.currentSide = 0;
        GameCanvas.playerSide = 0;
        GameCanvas.otherSide = 1;
        GameCanvas.anchorX[0] = 3;
        GameCanvas.anchorY[0] = 0;
        GameCanvas.shipsAfloat[GameCanvas.playerSide] = 4;
        GameCanvas.shipsAfloat[GameCanvas.otherSide] = 2;
        assertEquals("<C-10> <A-4> <4>/<2> 100% <>", text(Game.call("formatMessage", bytes("%c %t %l/%o 100%% %z"))));
        // Text with no placeholder comes back as the same array object.
        byte[] plain = bytes("no code");
        assertSame(plain, Game.call("formatMessage", plain));
    }

    @Test public void resourceBlocksReadFromTheFileOrTheLoadedBank() throws Throwable {
        Game.boot();
        // Block 53 is in file 6 and no bank is loaded for it yet, so the first read goes to the
        // file. The block starts with the big-endian int 14.
        assertEquals(6, GameCanvas.resourceFile[53]); // the levels, in data006.bar
        assertNull(GameCanvas.dataFiles[6]);
        byte[] read = GameCanvas.readBlock(53);
        assertEquals(14, new DataInputStream(new ByteArrayInputStream(read)).readInt()); // 14 levels
        // After loadBank(6) the same bytes come from the loaded bank, and unloadBank returns reads
        // to the file.
        Game.call("loadBank", 6);
        assertArrayEquals(read, GameCanvas.readBlock(53));
        Game.call("unloadBank", 6);
        // An offset beyond the file makes readBlock return null rather than throw.
        GameCanvas.resourceOffset[53] = 99; // past the end of its file
        assertNull(GameCanvas.readBlock(53));
    }

    @Test public void levelRecordsSetTheBattle() throws Throwable {
        Game.boot();
        // The second argument only sets resuming. Level 4 gives an 8x8 map and four ships a side,
        // each with the 4 bit of byte 8 set.
        Game.call("loadLevel", 4, true);
        assertEquals(4, GameCanvas.levelIndex);
        assertTrue(GameCanvas.resuming);
        assertEquals(8, GameCanvas.mapCols);
        assertEquals(8, GameCanvas.mapHeight);
        assertEquals(2, GameCanvas.levelShotsPerTurn); // two shots a turn
        assertEquals(0x800, GameCanvas.flags2); // campaign
        assertEquals(0x2904, GameCanvas.itemCode);
        assertEquals(4, GameCanvas.offsetX);
        assertEquals(1, GameCanvas.offsetY);
        int[][] types = {{0, 1, 2, 3}, {0, 2, 3, 4}};
        for (int side = 0; side < 2; side++) {
            assertEquals(4, GameCanvas.unitCounts[side]);
            for (int i = 0; i < 4; i++) {
                byte[] u = GameCanvas.unitData[side][i];
                assertEquals(types[side][i], u[1]);
                assertEquals(4, u[8] & 4); // placed by the level
                // The far end of a ship is its start plus the direction step times (length - 1),
                // where the length comes from unitStats[type * 12 + 3]. Both ends must be in
                // bounds.
                int len = GameCanvas.unitStats[u[1] * 12 + 3] - 1;
                assertTrue((boolean) Game.call("inBounds", (int) u[2], (int) u[3]));
                assertTrue((boolean) Game.call("inBounds", u[2] + GameCanvas.dirDx[u[4]] * len, u[3] + GameCanvas.dirDy[u[4]] * len));
            }
        }
        Game.call("loadLevel", 13, false);
        assertEquals(13, GameCanvas.levelIndex);
        assertFalse(GameCanvas.resuming);
        assertEquals(10, GameCanvas.mapCols);
        assertEquals(0, GameCanvas.flags2);
        assertEquals(5, GameCanvas.unitCounts[1]);
        // Level 15 leaves levelIndex and resuming exactly as level 13 set them.
        Game.call("loadLevel", 15, true); // the sentinel changes nothing
        assertEquals(13, GameCanvas.levelIndex);
        assertFalse(GameCanvas.resuming);
    }

    @Test public void fontMeasuresAndWrapsText() throws Throwable {
        Game.boot();
        BitmapFont font = GameCanvas.sprites[0];
        // Every width is derived from "A", so the test holds for any glyph size. For example, with
        // a = 5 and gap = 1, "A A" measures 5 + 1 + 2 + 1 + 5 = 14.
        int a = font.measureBytes(bytes("A"), false);
        int gap = font.measureBytes(bytes("AA"), false) - 2 * a; // letter spacing
        int line = BitmapFont.textHeight;
        assertTrue(a > 0);
        assertEquals(2 * a + 2 + 2 * gap, font.measureBytes(bytes("A A"), false)); // a space is 2 pixels
        assertEquals(a, font.measureBytes(bytes("^\1\1AA"), false)); // a palette code and a colour code with their arguments take no room
        // Measuring text with a newline also sets textHeight to two line heights plus lineSpacing.
        assertEquals(2 * a + gap, font.measureBytes(bytes("AA\nA"), false)); // the widest line
        assertEquals(2 * line + font.lineSpacing, BitmapFont.textHeight);
        // setRange(1, 2) limits measuring to one character, and setRange(-1, -1) lifts the limit.
        BitmapFont.setRange(1, 2);
        assertEquals(a, font.measureBytes(bytes("AAAA"), false));
        BitmapFont.setRange(-1, -1);

        // wrapLines rewrites the array in place, turning a space into '\n' at each line end, and
        // returns the line count. With the width halfway between two and three words the text
        // breaks once, and with a width between one and two words it breaks twice.
        byte[] three = bytes("AAAA AAAA AAAA");
        int one = font.measureBytes(bytes("AAAA"), false), two = font.measureBytes(bytes("AAAA AAAA"), false);
        assertEquals(1, font.wrapLines(bytes("AAAA AAAA"), two, true)); // a line as wide as the screen fits
        assertEquals(2, font.wrapLines(three, (two + font.measureBytes(three, false)) / 2, true));
        assertEquals("AAAA AAAA\nAAAA", new String(three));
        assertEquals(3, font.wrapLines(three, (one + two) / 2, true)); // the old break is cleared first
        assertEquals("AAAA\nAAAA\nAAAA", new String(three));
        // With false, the stored newline counts as a line end. With true it is cleared, and "AA
        // AA" fits on one line within 200 pixels.
        byte[] kept = bytes("AA\nAA");
        assertEquals(2, font.wrapLines(kept, 200, false));
        assertEquals(1, font.wrapLines(kept, 200, true));
        byte[] word = bytes("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        assertEquals(1, font.wrapLines(word, 20, true)); // a word wider than the line stays on it
    }

    @Test public void battleStatePacksAndUnpacks() throws Throwable {
        Game.boot();
        Game.play();
        Game.shoot(false);
        Game.shoot(true);
        // A miss and a hit give the packed state markers and a damaged ship. Every field that dump
        // covers is then overwritten, so only unpackState can bring the values back.
        byte[] packed = (byte[]) Game.call("packState");
        byte[][][] units = GameCanvas.unitData, extra = GameCanvas.mapExtra;
        String before = dump();
        GameCanvas.cellCounts[0] = 9;
        GameCanvas.currentSide = 1;
        GameCanvas.inventory[1] = 7;
        GameCanvas.shipsAfloat[1] = 0;
        for (byte[] marks : GameCanvas.tileFlags) java.util.Arrays.fill(marks, (byte) 5);
        for (byte[][] side : units) for (byte[] u : side) u[5] = 9;
        for (byte[][] side : extra) for (byte[] u : side) u[0] = 9;
        Game.call("unpackState", (Object) packed);
        assertTrue("the unpacked state differs from the packed one", before.equals(dump()));
        // Packing again gives the same bytes, so nothing is lost or reordered by a round trip.
        assertArrayEquals(packed, (byte[]) Game.call("packState"));
        GameCanvas.inventory[1] = 7;
        // With the last two bytes missing, inventory[1] keeps its 7 while inventory[0], still
        // within the bytes, reads 0.
        Game.call("unpackState", (Object) java.util.Arrays.copyOf(packed, packed.length - 2)); // cut short
        assertEquals(7, GameCanvas.inventory[1]); // what is missing keeps its value
        assertEquals(0, GameCanvas.inventory[0]);
    }

    /**
     * Puts every field the pack test compares into one string, so a single equals compares all the
     * nested arrays by value.
     */
    static String dump() {
        return java.util.Arrays.deepToString(new Object[] {GameCanvas.unitData, GameCanvas.mapExtra, GameCanvas.fogMap,
                GameCanvas.tileFlags, GameCanvas.cellFlags, GameCanvas.cellCounts, GameCanvas.totals, GameCanvas.currentSide,
                GameCanvas.shipsAfloat, GameCanvas.morale, GameCanvas.inventory});
    }

    /** State 4: once markers and sinkings have settled, a side with no ship afloat loses. */
    @Test public void theSideWithNoShipAfloatLoses() throws Throwable {
        Game.boot();
        Game.play();
        // In state 4, onPhaseEvent(2) waits while any marker still flashes (8 here) or any ship
        // still sinks (byte 5 at -2). With ships afloat on both sides it moves to state 8. With
        // none on either side it moves to state 9 and gives the win to side 0, even though side 0
        // has no ship either.
        Game.call("replaceState", 4);
        GameCanvas.tileFlags[1][0] = 8; // a marker still flashing
        GameCanvas.shipsAfloat[1] = 0;
        Game.call("onPhaseEvent", 2);
        assertEquals(4, Game.state());
        GameCanvas.tileFlags[1][0] = 0;
        GameCanvas.unitData[0][0][5] = -2; // a ship still sinking
        Game.call("onPhaseEvent", 2);
        assertEquals(4, Game.state());
        GameCanvas.unitData[0][0][5] = 5;
        GameCanvas.shipsAfloat[1] = 1;
        Game.call("onPhaseEvent", 2);
        assertEquals(8, Game.state()); // both have ships: the turn changes
        Game.call("replaceState", 4);
        GameCanvas.shipsAfloat[1] = 0;
        GameCanvas.shipsAfloat[0] = 0;
        Game.call("onPhaseEvent", 2);
        assertEquals(9, Game.state());
        assertEquals(0, GameCanvas.winnerSide); // the side under fire (1) lost
    }

    @Test public void randomNumbersStayInRange() throws Throwable {
        Game.boot();
        Set<Object> ints = new HashSet<>(), ranges = new HashSet<>(), alts = new HashSet<>();
        // The seed starts at the most negative int.
        GameCanvas.randomSeed = Integer.MIN_VALUE;
        for (int i = 0; i < 2000; i++) {
            // Over 2000 draws, nextInt(7) gives exactly 0 to 6, and nextRange(3, 5) gives exactly
            // 3 to 5 with both ends included.
            ints.add(Game.call("nextInt", 7));
            ranges.add(Game.call("nextRange", 3, 5));
            int seed = GameCanvas.randomSeed;
            // nextIntAlt(7) yields the same set of values without touching randomSeed.
            alts.add(Game.call("nextIntAlt", 7));
            assertEquals(seed, GameCanvas.randomSeed); // a separate sequence
        }
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6), ints);
        assertEquals(Set.of(3, 4, 5), ranges);
        assertEquals(ints, alts);
        // A bound of 0 throws ArithmeticException instead of returning a value.
        try {
            Game.call("nextInt", 0);
            fail();
        } catch (ArithmeticException expected) { }
    }
}
