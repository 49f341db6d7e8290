import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pause menu (left soft key in battle) and its rows, in a campaign battle (level 1). */
@RunWith(Game.Fresh.class)
public class PauseTest {
    /**
     * actionCount is the pause menu's cursor; the extra frame draws the screen the row opens.
     */
    static void row(int r) throws Exception {
        while (GameCanvas.actionCount != r) Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.frames(1);
    }

    @Test public void eachRowDoesItsJob() throws Exception {
        Game.boot();
        Game.play();
        Game.key(Game.LSK);
        assertTrue(GameCanvas.inGame);
        row(0); // resume
        assertFalse(GameCanvas.inGame);
        Game.key(Game.LSK);
        row(1); // fleet status: a pip for each ship cell (the first at 107..111, 53..57 with three ships), own
                // ships in side 0's colour, then the enemy's in side 1's
        assertTrue(GameCanvas.exitRequested);
        // The palette holds RGB only, while getRGB adds full alpha, hence the OR.
        assertEquals(0xff000000 | GameCanvas.colorPalette[0], Game.host.pixel(109, 55));
        // Right turns to the enemy's pips, drawn in side 1's colour.
        Game.key(Game.RIGHT);
        Game.frames(1);
        assertEquals(0xff000000 | GameCanvas.colorPalette[2], Game.host.pixel(109, 55));
        Game.key(Game.RSK);
        assertFalse(GameCanvas.exitRequested);
        row(2); // end turn
        assertFalse(GameCanvas.inGame);
        // Ending the turn drops the shots left to 0.
        assertEquals(0, GameCanvas.shotsLeft);
        Game.until(() -> GameCanvas.currentSide == 1, 40);
        Game.until(() -> GameCanvas.currentSide == 0 && Game.state() == 3, 400);
        Game.key(Game.LSK);
        while (GameCanvas.actionCount != 3) Game.key(Game.DOWN);
        // The sound row changes with left and right, without select.
        Game.key(Game.RIGHT); // sound
        assertFalse(SoundServer.enabled);
        Game.key(Game.LEFT);
        assertTrue(SoundServer.enabled);
        row(4); // help
        assertTrue(GameCanvas.inGameHelp);
        Game.key(Game.RSK);
        assertEquals(0, GameCanvas.actionParam);
        row(5); // main menu: save the battle before leaving?
        assertEquals(0, GameCanvas.chapter);
        Game.key(Game.RSK);
        assertEquals(0, GameCanvas.actionParam);
        row(6); // exit: save? no; leave without saving? yes
        assertEquals(0, GameCanvas.chapter);
        Game.key(Game.LEFT, Game.FIRE);
        assertEquals(1, GameCanvas.chapter);
        Game.key(Game.LEFT, Game.FIRE);
        assertNull(GameCanvas.gameThread);
        // -1 in stats[12] means no saved battle.
        assertEquals(-1, GameCanvas.stats[12]); // nothing saved
    }
}
