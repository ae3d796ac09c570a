/*
 * Shared test helpers. They launch an activity to get its controller, read the current GameState
 * from the controller's state flow, tap a move as two square selections, wait by pumping the main
 * Looper, and replace the board in an existing state through GameState.copy.
 */
package unnamed;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

final class Harness {
    static GameController start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().controller;
    }

    static GameState state(GameController c) {
        return (GameState) c.gameStateFlow.getValue();
    }

    /** Runs the main Looper until the condition holds, for at most about ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Each round checks the condition, idles the main Looper and sleeps 20 ms, for up to 500
        // rounds. The final assert fails the test if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Selecting the origin and then the target plays the move, or leaves a pending promotion
     * choice when the move promotes.
     */
    static void tap(GameController c, int from, int to) {
        c.selectSquare(from);
        c.selectSquare(to);
    }

    /** Puts a position on the board, keeping the game's mode and player colour. */
    static void setBoard(GameController c, String fen) {
        c.gameStateFlow.setValue(GameState.copy(state(c), ChessUtils.parseFen(fen), null, null, null, null, false, 0, false, false, false,
                null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -2, 31));
    }
}
