/*
 * Robolectric tests of the chess rules, both through tapped squares on a controller and directly
 * through ChessUtils, MoveGenerator and MoveParser. They cover selection and its sounds, promotion
 * choice, every game-ending status, checks and pins, castling rights, en passant, FEN round trips
 * and GameState copying. Moves are compared by their UCI strings, in the order the generator lists
 * them.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.example.chessapp.R;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChessRulesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh controller from a
     * newly launched activity.
     */
    private final GameController c = Harness.start();

    private GameState st() {
        return Harness.state(c);
    }

    /**
     * Replaces the state directly with a local two-player game on the parsed position, with White
     * as the player's colour.
     */
    private void load(String fen) {
        c.gameStateFlow.setValue(new GameState(ChessUtils.parseFen(fen), Color.WHITE, GameMode.VS_PLAYER_LOCAL, true, null, null, false, null, false, null, null, null, -226, 31));
    }

    /**
     * Taps each space-separated square name in turn, as a user would, turning each name into an
     * index with MoveParser.square.
     */
    private void tap(String squares) {
        for (String s : squares.split(" ")) c.selectSquare(MoveParser.square(s, 0));
    }

    private static String ucis(List<?> moves) {
        StringBuilder s = new StringBuilder();
        for (Object m : moves) s.append(((Move) m).toUci()).append(' ');
        return s.toString().trim();
    }

    /**
     * Applies space-separated UCI moves in order, each matched against the legal moves of the
     * current board, without involving the controller.
     */
    private static Board play(String fen, String moves) {
        Board b = ChessUtils.parseFen(fen);
        for (String m : moves.split(" ")) b = MoveGenerator.makeMove(b, GameController.findLegalMove(b, m));
        return b;
    }

    @Test
    public void tapsSelectPlayAndClear() {
        // Tapping the empty e5 selects nothing. e2 then selects square 12 and lists its two
        // pushes, and selecting plays the select sound but no move sound.
        tap("e5 e2");
        assertEquals(Integer.valueOf(12), st().selectedSquare);
        assertEquals("e2e3 e2e4", ucis(st().legalMoves));
        assertTrue(shadowOf(SoundPlayer.pool).wasResourcePlayed(R.raw.sfx_select));
        assertFalse(shadowOf(SoundPlayer.pool).wasResourcePlayed(R.raw.sfx_move));
        // Tapping e4 plays the move. With Black now to move, tapping e7 selects square 52.
        tap("e4 e7");
        assertTrue(shadowOf(SoundPlayer.pool).wasResourcePlayed(R.raw.sfx_move));
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", st().board.toFen());
        assertEquals("e2e4", st().lastMove.toUci());
        assertEquals(Integer.valueOf(52), st().selectedSquare);
        // Tapping the selected square again deselects it. d7 then selects, and a1 is no legal
        // target, so the selection and its move list are cleared.
        tap("e7");
        assertNull(st().selectedSquare);
        tap("d7 a1");
        assertNull(st().selectedSquare);
        assertTrue(st().legalMoves.isEmpty());
    }

    @Test
    public void promotionChoice() {
        // The pawn may push to a8 or capture on b8, each with four promotion pieces listed as
        // queen, rook, bishop, knight.
        load("1n5k/P6p/8/8/8/8/8/K7 w - - 0 1");
        tap("a7");
        assertEquals("a7a8q a7a8r a7a8b a7a8n a7b8q a7b8r a7b8b a7b8n", ucis(st().legalMoves));
        // Tapping a promotion target holds the move as pending (to-square 57 is b8) instead of
        // playing it. Clearing it leaves White still to move.
        tap("b8");
        assertEquals(57, st().pendingPromotion.to);
        c.clearPendingPromotion();
        assertNull(st().pendingPromotion);
        assertEquals(Color.WHITE, st().board.sideToMove);
        // Choosing the knight completes the capture-promotion, plays the capture sound and passes
        // the turn to Black.
        tap("a7 b8");
        c.choosePromotion(Kind.KNIGHT);
        assertTrue(shadowOf(SoundPlayer.pool).wasResourcePlayed(R.raw.sfx_capture));
        assertNull(st().pendingPromotion);
        assertEquals("1N5k/7p/8/8/8/8/8/K7 b - - 0 1", st().board.toFen());
    }

    @Test
    public void gameEndsByTaps() {
        // After eight knight moves out and back the game is still on. The ninth move, g1-f3,
        // produces its position for the third time, and the game is drawn by repetition.
        tap("g1 f3 g8 f6 f3 g1 f6 g8 g1 f3 g8 f6 f3 g1 f6 g8");
        assertEquals(GameStatus.ONGOING, st().status);
        tap("g1 f3");
        assertEquals(GameStatus.DRAW_REPETITION, st().status);
        load("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        // Fool's mate: f3, e5, g4, Qh4 mate.
        tap("f2 f3 e7 e5 g2 g4 d8 h4");
        assertEquals(GameStatus.CHECKMATE, st().status);
        // Once the game is over, tapping a white pawn selects nothing.
        tap("a2");
        assertNull(st().selectedSquare);
        // Each row holds a position, the taps of one move and the expected status name. Qf7 gives
        // stalemate. A quiet rook move at halfmove clock 99 reaches the fifty-move limit. Kxb2
        // leaves king and knight against king, a draw for lack of material.
        String[][] ends = {{"7k/4Q3/6K1/8/8/8/8/8 w - - 0 1", "e7 f7", "STALEMATE"},
                {"k7/8/8/8/8/8/8/KR6 w - - 99 80", "b1 b2", "DRAW_50_MOVES"},
                {"k7/8/8/8/8/8/1r6/KN6 w - - 0 1", "a1 b2", "DRAW_MATERIAL"}};
        for (String[] e : ends) {
            load(e[0]);
            tap(e[1]);
            assertEquals(e[2], st().status.name());
        }
    }

    @Test
    public void checkAndPins() {
        // The b4 bishop checks along b4-e1 and the white bishop is pinned on the e-file, so only
        // three king moves remain. d2 stays on the checking diagonal, and castling is excluded
        // while in check.
        Board b = ChessUtils.parseFen("4k3/4r3/8/8/1b6/8/4B3/R3K3 w Q - 0 1");
        assertTrue(MoveGenerator.isInCheck(b, Color.WHITE));
        assertFalse(MoveGenerator.isInCheck(b, Color.BLACK));
        assertEquals("e1f1 e1d1 e1f2", ucis(MoveGenerator.allLegalMoves(b)));
        // A pinned rook may still move along the pin line, up to and including capturing the
        // pinner on e7.
        b = ChessUtils.parseFen("4k3/4r3/8/8/8/8/4R3/4K3 w - - 0 1");
        assertEquals("e2e3 e2e4 e2e5 e2e6 e2e7", ucis(MoveGenerator.legalMovesFrom(b, 12)));
    }

    @Test
    public void castling() {
        // With the rights and empty squares between, both castles are listed after the ordinary
        // king moves.
        String fen = "r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1";
        assertEquals("e1f1 e1e2 e1d1 e1f2 e1d2 e1g1 e1c1", ucis(MoveGenerator.legalMovesFrom(ChessUtils.parseFen(fen), 4)));
        // Castling puts the rook on f1, drops both white rights and counts a quiet halfmove.
        // Capturing on h8 removes White's K right (the rook left h1) and Black's k right, and
        // resets the halfmove clock.
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", play(fen, "e1g1").toFen());
        assertEquals("r3k2R/8/8/8/8/8/8/R3K3 b Qq - 0 1", play(fen, "h1h8").toFen());
        // After both sides castle no rights remain, and the fullmove number rises after Black's
        // move.
        assertEquals("2kr3r/8/8/8/8/8/8/R4RK1 w - - 2 2", play(fen, "e1g1 e8c8").toFen());
        // The bishop on a6 covers f1 through b5, c4, d3 and e2, so e1f1, e1e2 and kingside
        // castling are excluded, while queenside castling stays legal.
        Board b = ChessUtils.parseFen("4k3/8/b7/8/8/8/8/R3K2R w KQ - 0 1");
        assertEquals("e1d1 e1f2 e1d2 e1c1", ucis(MoveGenerator.legalMovesFrom(b, 4)));
    }

    @Test
    public void enPassantAndFen() {
        String fen = "4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1";
        // d7-d5 records d6 as the en-passant square, and e5xd6 is flagged en passant. Playing it
        // removes the d5 pawn.
        Board b = play(fen, "d7d5");
        assertEquals("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", b.toFen());
        assertTrue(GameController.findLegalMove(b, "e5d6").isEnPassant);
        assertEquals("4k3/8/3P4/8/8/8/8/4K3 b - - 0 2", play(fen, "d7d5 e5d6").toFen());
        // After other moves are played in between, the capture is no longer legal.
        assertNull(GameController.findLegalMove(play(fen, "d7d5 e1d1 e8d8"), "e5d6"));
        // A busy position with castling rights on both sides round-trips through FEN unchanged and
        // gives White 48 legal moves.
        String kiwi = "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1";
        assertEquals(kiwi, ChessUtils.parseFen(kiwi).toFen());
        assertEquals(48, MoveGenerator.allLegalMoves(ChessUtils.parseFen(kiwi)).size());
        // A move's from and to combine as from + to * 64, with e7 = 52 and e8 = 60.
        Move m = MoveParser.parse("e7e8q");
        assertEquals(52 + 60 * 64, m.from + m.to * 64);
        assertEquals("e7e8q", m.toUci());
    }

    @Test
    public void copyMask() {
        // The constructor keeps the given board by reference and leaves sessionDetails null. copy
        // with a null board keeps the old one, takes the non-null values passed, stores its own
        // list rather than the one passed, and keeps the mode.
        Board b = ChessUtils.parseFen("4k3/8/8/8/8/8/8/4K3 w - - 0 1");
        GameState s = new GameState(b, Color.BLACK, GameMode.PUZZLE, true, null, null, false, null, false, null, null, "x", -226, 31);
        assertSame(b, s.board);
        assertEquals(Color.BLACK, s.myColor);
        assertNull(s.sessionDetails);
        ArrayList<Object> list = new ArrayList<>();
        GameState t = GameState.copy(s, null, 5, list, null, GameStatus.CHECKMATE, false, 0, false, false, false, null, false, null, null, null,
                null, false, null, null, null, null, null, 0, false, false, null, false, false, "y", -19, 15);
        assertSame(b, t.board);
        assertEquals(Integer.valueOf(5), t.selectedSquare);
        assertEquals(GameStatus.CHECKMATE, t.status);
        assertNotSame(list, t.legalMoves);
        assertEquals(GameMode.PUZZLE, t.mode);
        assertEquals("y", t.sessionDetails);
    }
}
