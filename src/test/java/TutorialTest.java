import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The level-0 tutorial's first steps (GameCanvas.tutorialStep is the step). */
@RunWith(Game.Fresh.class)
public class TutorialTest {
    @Test public void stepsAdvanceOnAMoveTheScriptSelectAndTheHintCell() throws Exception {
        Game.boot();
        // The level then starts in state 2; a key is needed before anything advances.
        GameCanvas.stats[10] = 0; // no menu path reaches level 0; Play loads stats[10]
        Game.menu(0);
        Game.until(() -> Game.state() == 2, 40);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(0, GameCanvas.tutorialStep);
        // Step 0 only advances on a move, so fire leaves it at 0.
        Game.key(Game.FIRE); // not yet
        assertEquals(0, GameCanvas.tutorialStep);
        Game.key(Game.RIGHT);
        assertEquals(1, GameCanvas.tutorialStep);
        Game.until(() -> GameCanvas.tutorialStep == 2, 200); // when step 1's script ends
        assertEquals(2, Game.state());
        Game.key(Game.FIRE);
        assertEquals(3, GameCanvas.tutorialStep);
        assertEquals(3, Game.state()); // the battle begins
        // No key is sent while steps 3 and 4 pass.
        Game.until(() -> GameCanvas.tutorialStep == 5, 400);
        int x = GameCanvas.anchorX[0], y = GameCanvas.anchorY[0]; // the hint cell: an intact enemy segment
        assertTrue(Game.shipAt(1, x, y)[5] > 0);
        // Aiming at the hint cell, without firing, is enough for step 6.
        Game.aim(x, y);
        assertEquals(6, GameCanvas.tutorialStep);
        Game.key(Game.FIRE);
        assertEquals(7, GameCanvas.tutorialStep);
        // The shot lands on side 0's board at the hint cell.
        assertEquals(1, Game.marker(0, x, y) & 7);
    }
}
