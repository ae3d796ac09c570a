/*
 * Tests of puzzles and the chess clock. A puzzle's solution alternates the player's moves with
 * replies that the controller plays later on the main Looper. Playing the last move solves the
 * puzzle, and a wrong move fails it. The clock tests cover flag fall, the increment going to the
 * mover, a replaced clock stopping, and a finished game ignoring time running out.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PuzzleClockTest {
    /**
     * Back-rank mate: Re2-e8 check, Rxe8, Rxe8 mate.
     */
    private static final String BACK_RANK = "r5k1/5ppp/8/8/8/8/4RPPP/4R1K1 w - - 0 1";

    private static GameController puzzle(String fen, String... solution) {
        GameController c = Harness.start();
        c.startPuzzle(new Puzzle(7, fen, new ArrayList<>(List.of(solution))));
        return c;
    }

    @Test
    public void puzzleIsSolvedWithRepliesAndFailedByAWrongMove() {
        GameController c = puzzle(BACK_RANK, "e2e8", "a8e8", "e1e8");
        assertEquals(7, Stats.prefs().getInt("last_puzzle_id", 0));
        Harness.tap(c, 12, 60);
        // While the reply is pending, a tap selects nothing.
        assertTrue(Harness.state(c).puzzleReplyPending);
        c.selectSquare(0);
        assertNull(Harness.state(c).selectedSquare);
        Harness.waitFor(() -> !Harness.state(c).puzzleReplyPending);
        assertEquals(Color.BLACK, Harness.state(c).board.squares[60].color);
        Harness.tap(c, 4, 60);
        assertTrue(Harness.state(c).puzzleSolved);
        assertEquals(GameStatus.CHECKMATE, Harness.state(c).status);

        GameController wrong = puzzle(BACK_RANK, "e2e8", "a8e8", "e1e8");
        // g1-f1 (6 to 5) is not the solution's first move. It is still played, but the puzzle is
        // failed.
        Harness.tap(wrong, 6, 5);
        assertTrue(Harness.state(wrong).puzzleFailed);
        assertEquals(Kind.KING, Harness.state(wrong).board.squares[5].type);
    }

    @Test
    public void promotionSuffixMatchesAndAnIllegalReplyIsNotPlayed() {
        // A solution move without a promotion letter still matches the pawn promoting to a queen.
        GameController c = puzzle("k7/4P3/8/8/8/8/8/K7 w - - 0 1", "e7e8");
        Harness.tap(c, 52, 60);
        c.choosePromotion(Kind.QUEEN);
        assertTrue(Harness.state(c).puzzleSolved);

        // The listed reply h1h2 is not legal for Black, so it is not played. No reply is pending,
        // the step stands at 2, and Black is left to move.
        GameController bad = puzzle(BACK_RANK, "e2e8", "h1h2", "e1e8");
        Harness.tap(bad, 12, 60);
        GameState s = Harness.state(bad);
        assertFalse(s.puzzleReplyPending);
        assertEquals(2, s.puzzleStep);
        assertEquals(Color.BLACK, s.board.sideToMove);
    }

    @Test
    public void oneSecondGameFlagsAndTheMoverGetsTheIncrement() throws InterruptedException {
        GameController c = Harness.start();
        // White, the human, never moves, so after one second White's flag falls, Black wins and
        // White's clock shows 0.
        c.startAiGame(Difficulty.EASY, Color.WHITE, new TimeControl(1, 0, ""));
        Harness.waitFor(() -> Harness.state(c).status == GameStatus.TIMEOUT);
        assertEquals(Color.BLACK, Harness.state(c).winner);
        assertEquals(0, ((ClockSnapshot) c.chessClock.state.getValue()).whiteMillis);

        GameController local = Harness.start();
        // A second startClockFor replaces the first clock. White's move adds the 5 s increment,
        // taking White above 64 s, and the replaced clock no longer counts down.
        local.startClockFor(new TimeControl(60, 5, ""));
        ChessClock first = local.chessClock;
        local.startClockFor(new TimeControl(60, 5, ""));
        Harness.tap(local, 12, 28);
        assertTrue(local.chessClock.whiteMillis > 64000);
        long left = first.whiteMillis;
        Thread.sleep(150);
        first.update();
        assertEquals(left, first.whiteMillis);
    }

    @Test
    public void flagFallsOnlyWhileTheGameIsOngoing() throws InterruptedException {
        GameController c = Harness.start();
        c.startClockFor(new TimeControl(1, 0, ""));
        // The state is set to resigned before the one-second clock runs out. When the clock
        // finishes, the status and the null winner are left unchanged.
        c.gameStateFlow.setValue(GameState.copy(Harness.state(c), null, null, null, null, GameStatus.RESIGNATION, false, 0, false, false,
                false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -17, 31));
        Harness.waitFor(() -> c.chessClock.finished);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(GameStatus.RESIGNATION, Harness.state(c).status);
        assertNull(Harness.state(c).winner);
    }
}
