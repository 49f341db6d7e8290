/*
 * Plays a full two-player match from the main menu. Player 1's shots on level 13 are checked: the
 * hand-over screen undoes them, and a replay restores them one per frame before player 2's turn.
 * The match then continues until state 9, with player 2 always ending the turn, so player 1 must
 * win. Choosing to play again restarts with the counts cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Two players on one phone (main menu row 2, level 13). */
@RunWith(Game.Fresh.class)
public class TwoPlayerTest {
    @Test public void turnsAreHandedOverAndReplayedUntilAResult() throws Exception {
        Game.boot();
        Game.menu(2);
        Game.until(() -> Game.state() == 2, 40);
        assertEquals(13, GameCanvas.levelIndex);
        // Bits 2 and 8 of flags2 must both be set whenever level 13 is entered.
        assertEquals(10, GameCanvas.flags2 & 10);
        Game.key(Game.FIRE);
        Game.until(() -> Game.state() == 3, 5);
        assertEquals(0, GameCanvas.currentSide);
        assertEquals(0, GameCanvas.inputMode);
        Game.shoot(true);
        int x = GameCanvas.centerX2, y = GameCanvas.centerY2;
        byte[] ship = Game.shipAt(1, x, y);
        Game.shoot(false);
        Game.endTurn();
        Game.until(() -> Game.state() == 5, 40); // hand-over: the shots are undone until the replay
        assertEquals(-1, Game.marker(0, x, y));
        assertEquals(0, GameCanvas.cellCounts[0]);
        Game.frames(5);
        assertEquals(5, Game.state());
        Game.key('1');
        Game.frames(1);
        assertEquals(7, Game.state()); // the replay, one shot a frame
        // cellCounts[0] goes from 0 to 1 after one replay frame and reaches 2 by player 2's turn,
        // matching the two shots fired.
        assertEquals(1, GameCanvas.cellCounts[0]);
        assertEquals(1, Game.marker(0, x, y) & 7);
        Game.until(() -> Game.state() == 3, 40); // then player 2's turn
        assertEquals(1, GameCanvas.currentSide);
        assertEquals(0, GameCanvas.inputMode);
        assertEquals(2, GameCanvas.cellCounts[0]);
        // Field 5 of the ship must end exactly one below the fourth entry of its twelve-value row
        // in unitStats.
        assertEquals(GameCanvas.unitStats[ship[1] * 12 + 3] - 1, ship[5]);
        // The 3000-iteration cap makes a stalled match fail the assertion below rather than hang.
        for (int i = 0; Game.state() != 9 && i < 3000; i++)
            if (Game.state() == 5) Game.key(Game.FIRE);
            else if (Game.state() != 3) Game.frames(1);
            else if (GameCanvas.currentSide == 1) Game.endTurn(); // player 2 gives up the turn: nothing to replay
            else if (!Game.shoot(true)) Game.frames(1);
        assertEquals(0, GameCanvas.winnerSide);
        Game.until(() -> GameCanvas.subState == 4, 80);
        Game.key(Game.FIRE);
        assertEquals(9, GameCanvas.subState); // play again?
        Game.key(Game.FIRE);
        Game.until(() -> Game.state() == 2, 40);
        assertEquals(10, GameCanvas.flags2 & 10);
        assertEquals(0, GameCanvas.cellCounts[0]);
    }
}
