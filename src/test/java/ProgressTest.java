/*
 * Checks what record stores "0" and "1" keep across play: unlocked levels, a level's best score, a
 * progress reset, and a battle saved on leaving and resumed. savedStat reads values from the
 * stored bytes rather than from GameCanvas.stats, so each of its asserts proves that the value was
 * written.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;

/** What the record stores keep: progress (store "0", settings) and a saved battle (store "1"). */
@RunWith(Game.Fresh.class)
public class ProgressTest {
    /**
     * Reads record 1 of store "0" as big-endian 4-byte ints, so stat i starts at byte 4*i. For
     * example, stat 22, level 1's best score, starts at byte 88.
     */
    static int savedStat(int i) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.host.stores.openRecordStore("0", false).getRecord(1)));
        in.skipBytes(4 * i);
        return in.readInt();
    }

    @Test public void aWonLevelUnlocksTheNextEvenAfterARestart() throws Exception {
        Game.boot();
        Game.play();
        for (int i = 0; Game.state() != 9 && i < 2000; i++)
            if (Game.state() != 3 || GameCanvas.currentSide != 0 || !Game.shoot(true)) Game.frames(1);
        // By the time the banner shows, winning level 1 has already stored 2 in stats 9 and 10.
        Game.until(() -> GameCanvas.subState == 4, 60);
        Game.frames(1);
        assertEquals(2, savedStat(9));
        assertEquals(2, savedStat(10));
        Game.key(Game.FIRE); // the statistics raise and save the level's best score
        Game.frames(1);
        assertTrue(GameCanvas.bestScores[1] > 0);
        assertEquals(GameCanvas.bestScores[1], savedStat(21 + 1));
        // Clearing gameThread ends the canvas loop, and join waits up to 5 seconds for it. stats
        // is cleared so that the 2 seen after boot must come from the stores.
        Thread thread = GameCanvas.gameThread; // restart: the canvas thread ends and destroys the MIDlet,
        GameCanvas.gameThread = null;           // then a new MIDlet on a new canvas reads the same stores
        thread.join(5000);
        GameCanvas.instance = null;
        GameCanvas.stats = null;
        Game.boot(Game.host);
        assertEquals(2, GameCanvas.stats[9]);
        Game.menu(1);
        // On the level page, RIGHT goes from 1 to 2 and wraps back to 1. LEFT from 1 then wraps to
        // 2, which is the level that loads.
        Game.key(Game.DOWN, Game.FIRE, Game.DOWN); // the level page: level 1 of 2
        assertEquals(1, GameCanvas.difficulty);
        Game.key(Game.RIGHT);
        assertEquals(2, GameCanvas.difficulty);
        Game.key(Game.RIGHT);
        assertEquals(1, GameCanvas.difficulty); // no level 3 yet
        Game.key(Game.LEFT, Game.FIRE);
        Game.until(() -> Game.state() == 2, 40);
        assertEquals(2, GameCanvas.levelIndex);
    }

    @Test public void resetAfterItsPromptBringsTheLevelPageBackToLevel1() throws Exception {
        Game.boot();
        // Stats 9 and 10 are changed in memory only. Choosing reset just opens a prompt, and only
        // LEFT then FIRE (yes) clears them, both in memory and in the store.
        GameCanvas.stats[9] = GameCanvas.stats[10] = 3;
        Game.menu(1);
        Game.key(Game.DOWN, Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE); // the level page, reset
        assertEquals(3, GameCanvas.stats[9]); // not before the prompt's yes
        Game.key(Game.LEFT, Game.FIRE);
        Game.until(() -> Game.state() == 2, 40);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(1, savedStat(9));
        assertEquals(1, savedStat(10));
    }

    @Test public void aBattleSavedOnLeavingIsResumedByPlay() throws Exception {
        Game.boot();
        Game.play();
        // The cell of the miss and the cell of the hit are kept, so the resumed battle can be
        // checked against them.
        Game.shoot(false);
        int mx = GameCanvas.centerX2, my = GameCanvas.centerY2;
        Game.shoot(true);
        int hx = GameCanvas.centerX2, hy = GameCanvas.centerY2;
        Game.key(Game.LSK);
        while (GameCanvas.actionCount != 5) Game.key(Game.DOWN);
        // The pause menu's main menu row asks whether to save, and FIRE answers yes.
        Game.key(Game.FIRE, Game.FIRE); // main menu; save the battle? yes
        Game.until(() -> Game.state() == 1, 5);
        assertEquals(1, GameCanvas.stats[12]);
        assertEquals(1, savedStat(12));
        assertEquals(1, Game.host.stores.openRecordStore("1", false).getNumRecords());
        // Play now resumes the saved battle instead of starting a new one. It has the two shots
        // counted, the same miss and hit markers, and the hit ship's byte 5 one below its length.
        Game.menu(0);
        Game.until(() -> Game.state() == 2, 40);
        assertTrue(GameCanvas.resuming);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(2, GameCanvas.cellCounts[0]);
        assertEquals(0, Game.marker(0, mx, my) & 7);
        assertEquals(1, Game.marker(0, hx, hy) & 7);
        byte[] hit = Game.shipAt(1, hx, hy);
        assertEquals(GameCanvas.unitStats[hit[1] * 12 + 3] - 1, hit[5]);
        assertEquals(-1, GameCanvas.stats[12]); // the save is used once
        assertEquals(-1, savedStat(12));
        Game.key(Game.FIRE);
        Game.until(() -> Game.state() == 3, 5);
    }
}
