/*
 * Plays level 1 of the campaign through the Game driver and checks the game's statics after each
 * step. Boot fixes the random seeds and the Fresh runner loads the classes anew for each test, so
 * every test starts from the same fleets and counters. The tests cover a turn with a miss, a hit
 * and a sinking, choosing a ship on the own grid, the computer's turn, and the end screens after a
 * win and after a loss.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A campaign battle (level 1: 7x7 grids, three ships a side, one shot per ship afloat). */
@RunWith(Game.Fresh.class)
public class BattleTest {
    /**
     * Returns the first unit of the side whose type byte (index 1) matches. The array is the live
     * one in unitData, so later asserts see what the game writes into it. When no unit matches,
     * the test fails here instead of getting null.
     */
    static byte[] unit(int side, int type) {
        for (int i = 0; i < GameCanvas.unitCounts[side]; i++)
            if (GameCanvas.unitData[side][i][1] == type) return GameCanvas.unitData[side][i];
        throw new AssertionError("no unit of type " + type);
    }

    @Test public void missHitSinkThenTheComputerMoves() throws Exception {
        Game.boot();
        Game.play();
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(3, GameCanvas.shotsLeft);
        // shoot(false) walks the cursor to the first unshot empty cell, so the marker is read back
        // at the cursor's position.
        Game.shoot(false);
        assertEquals(0, Game.marker(0, GameCanvas.centerX2, GameCanvas.centerY2) & 7);
        assertEquals(2, GameCanvas.shotsLeft);
        byte[] battleship = unit(1, 1), boat = unit(1, 4);
        // A hit lowers byte 5 by one, taking the battleship's to 3. The boat's hit puts it at -2
        // at once, but it reaches -3, and shipsAfloat drops from 3 to 2, only after some painted
        // frames.
        Game.shoot(battleship[2], battleship[3]);
        assertEquals(1, Game.marker(0, battleship[2], battleship[3]) & 7);
        assertEquals(3, battleship[5]);
        Game.shoot(boat[2], boat[3]);
        assertEquals(-2, boat[5]); // sinking
        assertEquals(3, GameCanvas.shipsAfloat[1]);
        Game.until(() -> GameCanvas.shipsAfloat[1] == 2, 40);
        assertEquals(-3, boat[5]);
        // One more frame after message row 6 becomes active draws its box, which shows black at
        // (4, 60).
        Game.until(() -> GameCanvas.activeRow == 6, 40); // "Ship sunk"
        Game.frames(1);
        assertEquals(0xff000000, Game.host.pixel(4, 60)); // its box, over the map
        // Once the turn has passed, the computer has 2 shots, one for each of its ships still
        // afloat. cellCounts[0] equals the three cells that side 0 shot.
        Game.until(() -> GameCanvas.currentSide == 1 && Game.state() == 3, 40);
        assertEquals(1, GameCanvas.inputMode); // the computer's turn
        assertEquals(0, GameCanvas.activePlayer);
        assertEquals(2, GameCanvas.shotsLeft);
        assertEquals(3, GameCanvas.cellCounts[0]);
    }

    /**
     * The keys '*' then '0' open ship selection, with pathBuffer pointing at the first unit's own
     * array. DOWN moves it to the next unit, and FIRE goes back to state 3 and keeps that choice.
     * After that, '0' opens and closes selection.
     */
    @Test public void shipSelectionChoosesAShipOrIsCancelled() throws Exception {
        Game.boot();
        Game.play();
        Game.key('*', '0'); // own grid, ship selection
        assertEquals(10, Game.state());
        assertSame(GameCanvas.unitData[0][0], GameCanvas.pathBuffer);
        Game.key(Game.DOWN);
        assertSame(GameCanvas.unitData[0][1], GameCanvas.pathBuffer);
        Game.key(Game.FIRE);
        assertEquals(3, Game.state());
        assertSame(GameCanvas.unitData[0][1], GameCanvas.pathBuffer);
        Game.key('0');
        assertEquals(10, Game.state());
        Game.key('0');
        assertEquals(3, Game.state());
    }

    /**
     * Side 0 ends its turn without firing. The first wait checks that the computer visibly acts
     * within 20 frames, either by moving the cursor or by firing. With three ships afloat it then
     * fires three shots, each leaving one marker other than -1 in tileFlags[1], before side 0 gets
     * its 3 shots back.
     */
    @Test public void theComputerFiresItsShotsAndGivesTheTurnBack() throws Exception {
        Game.boot();
        Game.play();
        Game.endTurn();
        Game.until(() -> GameCanvas.currentSide == 1 && Game.state() == 3, 40);
        int x = GameCanvas.centerX2, y = GameCanvas.centerY2;
        Game.until(() -> GameCanvas.centerX2 != x || GameCanvas.centerY2 != y || GameCanvas.cellCounts[1] > 0, 20);
        Game.until(() -> GameCanvas.currentSide == 0 && Game.state() == 3, 400);
        assertEquals(3, GameCanvas.cellCounts[1]);
        int marks = 0;
        for (byte m : GameCanvas.tileFlags[1]) if (m != -1) marks++;
        assertEquals(3, marks);
        assertEquals(0, GameCanvas.inputMode);
        assertEquals(3, GameCanvas.shotsLeft);
        assertEquals(1, GameCanvas.activePlayer);
    }

    @Test public void aBattleWonOffersTheNextLevel() throws Exception {
        Game.boot();
        Game.play();
        // Side 0 shoots the next ship cell whenever it may act; otherwise a frame is painted. It
        // never wastes a shot, so it wins, and the end screens step from the banner through the
        // statistics to the next-level prompt.
        for (int i = 0; Game.state() != 9 && i < 2000; i++)
            if (Game.state() != 3 || GameCanvas.currentSide != 0 || !Game.shoot(true)) Game.frames(1);
        assertEquals(0, GameCanvas.winnerSide);
        Game.until(() -> GameCanvas.subState == 4, 60); // the banner
        Game.key(Game.FIRE);
        assertEquals(5, GameCanvas.subState); // statistics
        Game.key(Game.FIRE);
        assertEquals(6, GameCanvas.subState); // next level?
        Game.key(Game.FIRE);
        Game.until(() -> Game.state() == 2, 40);
        assertEquals(2, GameCanvas.levelIndex);
    }

    @Test public void aBattleLostOffersARetry() throws Exception {
        Game.boot();
        Game.play();
        // Side 0 gives up each of its turns, so only the computer fires until it wins. After a
        // loss the statistics lead to prompt 7 instead of 6, and accepting reloads level 1 with
        // the computer's count cleared.
        for (int i = 0; Game.state() != 9 && i < 5000; i++)
            if (Game.state() == 3 && GameCanvas.currentSide == 0) Game.endTurn(); else Game.frames(1);
        assertEquals(1, GameCanvas.winnerSide);
        Game.until(() -> GameCanvas.subState == 4, 80);
        Game.key(Game.FIRE);
        assertEquals(5, GameCanvas.subState);
        Game.key(Game.FIRE);
        assertEquals(7, GameCanvas.subState); // retry?
        Game.key(Game.FIRE);
        Game.until(() -> Game.state() == 2, 40);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(0, GameCanvas.cellCounts[1]);
    }
}
