/*
 * Robolectric tests of play against the computer. They check that the engine replies to each move
 * and opens when it plays White, and that an unfinished game is written to the saved_game table
 * and resumed by a new controller. They also check that a finished game's row is deleted and that
 * wins, losses and draws update the stats preferences. Each test drives a GameController through
 * Harness taps and waits, then reads the state flow, the saved row with id 1, or Stats.prefs.
 */
package unnamed;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AiGameTest {
    /**
     * Reads the single saved-game row with id 1 and moves to its first row. Callers close the
     * cursor, and when no game is saved they see a count of zero.
     */
    private static Cursor savedRow() {
        Cursor cur = Database.helper.getReadableDatabase().query("saved_game", null, "id = 1", null, null, null, null);
        cur.moveToFirst();
        return cur;
    }

    @Test
    public void computerAnswersEachMoveAndMovesFirstAsWhite() {
        GameController c = Harness.start();
        c.startAiGame(Difficulty.MEDIUM, Color.WHITE, TimeControl.AI_DEFAULT);
        // Squares run from a1 = 0 to h8 = 63, so 12 to 28 plays e2-e4. The wait ends when the
        // computer's reply makes it White's turn again.
        Harness.tap(c, 12, 28);
        Harness.waitFor(() -> Harness.state(c).board.sideToMove == Color.WHITE);
        GameState s = Harness.state(c);
        assertEquals(Kind.PAWN, s.board.squares[28].type);
        // The last move was the computer's, so the piece on its destination square is Black.
        assertEquals(Color.BLACK, s.board.squares[s.lastMove.to].color);
        assertFalse(s.aiThinking);

        // With the human as Black, the computer plays White and moves first without any tap.
        c.startAiGame(Difficulty.EASY, Color.BLACK, TimeControl.AI_DEFAULT);
        Harness.waitFor(() -> Harness.state(c).board.sideToMove == Color.BLACK);
        assertEquals(Color.WHITE, Harness.state(c).board.squares[Harness.state(c).lastMove.to].color);
    }

    @Test
    public void unfinishedGameIsSavedAndResumedAndAFinishedOneDeleted() throws Exception {
        GameController c = Harness.start();
        c.startAiGame(Difficulty.HARD, Color.BLACK, new TimeControl(120, 3, ""));
        Harness.waitFor(() -> Harness.state(c).board.sideToMove == Color.BLACK);
        // After the computer's first move the game is saved. The stored FEN, the colour flag (0
        // for Black), the difficulty name and both time settings must match.
        try (Cursor row = savedRow()) {
            assertEquals(Harness.state(c).board.toFen(), row.getString(row.getColumnIndexOrThrow("fen")));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow("my_color_white")));
            assertEquals("HARD", row.getString(row.getColumnIndexOrThrow("difficulty")));
            assertEquals(120, row.getInt(row.getColumnIndexOrThrow("initial_seconds")));
            assertEquals(3, row.getInt(row.getColumnIndexOrThrow("increment_seconds")));
        }

        // A fresh controller, with no game started, loads the saved row itself and resumes it in
        // VS_AI mode.
        GameController resumed = new GameController();
        GameState s = Harness.state(resumed);
        assertEquals(GameMode.VS_AI, s.mode);
        assertEquals(Color.BLACK, s.myColor);
        assertEquals(Difficulty.HARD, s.difficulty);
        assertEquals(Harness.state(c).board.toFen(), s.board.toFen());
        assertEquals(120, resumed.chessClock.timeControl.initialSeconds);
        assertEquals(3, resumed.aiSession.third.incrementSeconds);
        // After 50 ms only the side to move is charged. Black's time falls below the initial 120
        // 000 ms, while White's still equals the original controller's.
        Thread.sleep(50);
        resumed.chessClock.update();
        assertEquals(c.chessClock.whiteMillis, resumed.chessClock.whiteMillis);
        assertTrue(resumed.chessClock.blackMillis < 120000);

        // Overwrites the saved row with an unknown difficulty name and a position where Black, the
        // computer, is to move. On load the difficulty falls back to MEDIUM and the computer moves
        // at once.
        SQLiteDatabase db = Database.helper.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("id", 1);
        v.put("fen", "4k3/8/8/8/8/8/8/4K2R b K - 0 1");
        v.put("my_color_white", 1);
        v.put("difficulty", "IMPOSSIBLE");
        v.put("initial_seconds", 60);
        v.put("increment_seconds", 0);
        v.put("white_millis", 60000);
        v.put("black_millis", 60000);
        db.insertWithOnConflict("saved_game", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        GameController aiToMove = new GameController();
        assertEquals(Difficulty.MEDIUM, Harness.state(aiToMove).difficulty);
        Harness.waitFor(() -> Harness.state(aiToMove).board.sideToMove == Color.WHITE);

        // Rook a1 to a8 (0 to 56) mates, and once the game is over its saved row is deleted, so
        // the query finds none.
        Harness.setBoard(aiToMove, "7k/8/6K1/8/8/8/8/R7 w - - 0 1");
        Harness.tap(aiToMove, 0, 56);
        assertEquals(GameStatus.CHECKMATE, Harness.state(aiToMove).status);
        try (Cursor gone = savedRow()) {
            assertEquals(0, gone.getCount());
        }
    }

    @Test
    public void winLossAndDrawUpdateStatsStreakAndRating() {
        GameController c = Harness.start();
        SharedPreferences p = Stats.prefs();
        c.startAiGame(Difficulty.MEDIUM, Color.WHITE, TimeControl.AI_DEFAULT);
        // a1-a8 mates the lone king, which counts one win, a streak of 1 and a rating of 1216.
        Harness.setBoard(c, "7k/8/6K1/8/8/8/8/R7 w - - 0 1");
        Harness.tap(c, 0, 56);
        assertEquals(1, p.getInt("wins_vs_ai", 0));
        assertEquals(1, p.getInt("current_streak", 0));
        assertEquals(1216, p.getInt("rating", 0));

        c.startAiGame(Difficulty.HARD, Color.WHITE, TimeControl.AI_DEFAULT);
        // With Black to move, triggerAiMove makes the computer play the back-rank mate a8a1. The
        // human's loss resets the streak to 0 and leaves the rating at 1213.
        Harness.setBoard(c, "r6k/8/8/8/8/8/5PPP/6K1 b - - 0 1");
        c.triggerAiMove();
        Harness.waitFor(() -> Harness.state(c).status == GameStatus.CHECKMATE);
        assertEquals("a8a1", Harness.state(c).lastMove.toUci());
        assertEquals(1, p.getInt("losses_vs_ai", 0));
        assertEquals(0, p.getInt("current_streak", -1));
        assertEquals(1213, p.getInt("rating", 0));

        c.startAiGame(Difficulty.EASY, Color.WHITE, TimeControl.AI_DEFAULT);
        // Queen c1 to c7 (2 to 50) leaves the cornered king no move and no check, so the game is
        // stalemate. It counts as a third game, and the rating ends at 1200.
        Harness.setBoard(c, "k7/8/1K6/8/8/8/8/2Q5 w - - 0 1");
        Harness.tap(c, 2, 50);
        assertEquals(GameStatus.STALEMATE, Harness.state(c).status);
        assertEquals(3, p.getInt("games_played_vs_ai", 0));
        assertEquals(1200, p.getInt("rating", 0));
    }
}
