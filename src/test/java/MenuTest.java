/*
 * Checks start-up from empty stores and the screen behind each main menu row, using a pixel colour
 * or a screen hash as evidence of which screen is showing. Two tests start the MIDlet by hand
 * instead of through Game.boot, so they can watch and answer the first-run sound prompt
 * themselves.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Start-up and the screens behind the main menu's rows. */
@RunWith(Game.Fresh.class)
public class MenuTest {
    /**
     * With empty stores the first frame is state 0, and state 1 then asks about sound. FIRE
     * answers yes, and '7' shows that any key leaves the title. The menu text is the version from
     * midlet.mf, stats[10] starts at 1, and the defaults are written as a 148-byte first record of
     * store "0".
     */
    @Test public void startUpLoadsAndReachesTheMainMenu() throws Exception {
        Game.host = new MidletHost();
        Game.host.start(GloftNBCO.class);
        Game.frames(1);
        assertEquals(0, Game.state()); // loading
        Game.until(() -> Game.state() == 1, 40);
        assertTrue(GameCanvas.resetSoundOnShow); // first run: enable sound?
        Game.key(Game.FIRE);
        assertTrue(GameCanvas.showIntro); // title
        Game.key('7');
        assertEquals(0, GameCanvas.menuCursor);
        assertEquals(0, GameCanvas.fadeStep);
        assertTrue(SoundServer.enabled);
        assertEquals(Game.host.props.getProperty("MIDlet-Version"), GameCanvas.mainText);
        assertEquals(1, GameCanvas.stats[10]);
        assertEquals(148, Game.host.stores.openRecordStore("0", false).getRecord(1).length); // default settings saved
    }

    @Test public void eachRowOpensItsScreenAndGoesBack() throws Exception {
        Game.boot();
        // The main menu's colour at (2, 2) is kept to recognise each return to it.
        int blue = Game.host.pixel(2, 2);
        Game.menu(1); // More: quick battle, the level page
        assertEquals(1, GameCanvas.menuCursor);
        int more = Game.screen();
        // The More screen and its level page are told apart by screen hash, and two presses of RSK
        // back out of both.
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals(2, GameCanvas.menuCursor); // the level page
        assertNotEquals(more, Game.screen());
        Game.key(Game.RSK, Game.RSK);
        assertEquals(0, GameCanvas.menuCursor);
        assertEquals(blue, Game.host.pixel(2, 2));
        // Help, About and the exit prompt each paint (2, 2) black. Some of them need one more
        // frame after the key before the main menu is drawn again.
        Game.menu(4); // Help: full screen on black
        assertTrue(GameCanvas.locked);
        assertEquals(0xff000000, Game.host.pixel(2, 2));
        Game.key(Game.RSK);
        Game.frames(1);
        assertFalse(GameCanvas.locked);
        assertEquals(blue, Game.host.pixel(2, 2));
        Game.menu(5); // About: pages turned by the left soft key
        assertEquals(0xff000000, Game.host.pixel(2, 2));
        int about = Game.screen();
        // LSK turns About to its next page, which bufferCount records as 1.
        Game.key(Game.LSK);
        Game.frames(1);
        assertEquals(1, GameCanvas.bufferCount);
        assertNotEquals(about, Game.screen());
        Game.key(Game.RSK);
        assertEquals(0, GameCanvas.menuCursor);
        Game.menu(6); // Exit?
        assertTrue(GameCanvas.showSettings);
        assertEquals(0xff000000, Game.host.pixel(2, 2));
        Game.key(Game.RSK); // no
        Game.frames(1);
        assertEquals(0, GameCanvas.menuCursor);
        assertEquals(blue, Game.host.pixel(2, 2));
        // FIRE reopens the exit prompt, and RIGHT then FIRE confirms it.
        Game.key(Game.FIRE, Game.RIGHT, Game.FIRE); // yes
        assertNull(GameCanvas.gameThread); // the canvas thread ends and destroys the MIDlet
    }

    @Test public void quickBattleLoadsTheOpenSea() throws Exception {
        Game.boot();
        Game.menu(1);
        Game.key(Game.FIRE); // More: quick battle
        Game.until(() -> Game.state() == 2, 40);
        // Level 13 is the one RulesTest loads with a 10-column map.
        assertEquals(13, GameCanvas.levelIndex);
        assertEquals(0, GameCanvas.flags2 & 0x80a); // neither campaign nor two players
        assertEquals(5, GameCanvas.shipsAfloat[1]);
    }

    @Test public void soundIsToggledOnTheFirstRunPromptAndTheMenu() throws Exception {
        Game.host = new MidletHost();
        Game.host.start(GloftNBCO.class);
        Game.until(() -> Game.state() == 1, 40);
        // RIGHT picks no on the first-run prompt and sound goes off. The two FIRE presses then
        // confirm the prompt and leave the title, and sound stays off.
        Game.key(Game.RIGHT); // no
        assertFalse(SoundServer.enabled);
        Game.key(Game.FIRE, Game.FIRE);
        assertFalse(SoundServer.enabled);
        // Row 3 of the main menu is sound: RIGHT turns it on and LEFT turns it off, without
        // leaving the menu.
        Game.menu(3);
        Game.key(Game.RIGHT);
        assertTrue(SoundServer.enabled);
        Game.key(Game.LEFT);
        assertFalse(SoundServer.enabled);
        assertEquals(0, GameCanvas.menuCursor);
    }
}
