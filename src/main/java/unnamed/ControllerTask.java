/*
 * Each job reads a and b according to its index, and touches the game state only from the main
 * thread via onMain. The computer's move first runs a small negamax search with alpha-beta pruning
 * on the job's own thread.
 */
package unnamed;

import com.example.chessapp.R;

import java.util.ArrayList;
import java.util.function.Consumer;

/** The controller's background jobs: 17 the puzzle reply, 18 the clock's watch, 19 the computer's move. */
public final class ControllerTask implements Consumer<CoroutineJob> {
    /**
     * Piece values indexed by Kind ordinal in pnbrqk order; the king counts zero.
     */
    private static final int[] VALUE = {100, 320, 330, 500, 900, 0};
    /**
     * Mate score. A mate found at ply n scores MATE minus n, so quicker mates rank higher.
     */
    private static final int MATE = 100000;
    private final Object a;
    private final Object b;
    private final int index;

    public ControllerTask(Object a, Object b, Object continuation, int index) {
        this.a = a;
        this.b = b;
        this.index = index;
    }

    public void accept(CoroutineJob job) {
        switch (index) {
            case 17: {
                GameController controller = (GameController) a;
                // Pauses 600 ms before replying; a cancelled job returns without moving.
                if (!job.delay(600)) return;
                job.onMain(() -> {
                    GameState s = (GameState) controller.gameStateFlow.getValue();
                    if (!s.puzzleReplyPending) return;
                    Board next = MoveGenerator.makeMove(s.board, (Move) b);
                    SoundPlayer.play(R.raw.sfx_move);
                    // The mask clears bits 0, 3, 15 and 26. Board, positions with the new board
                    // appended, puzzleReplyPending (set back to false) and lastMove take new
                    // values; every other field is kept.
                    controller.gameStateFlow.updateState(null, GameState.copy(s, next, null, null, Lists.plus(s.positions, next), null, false, 0,
                            false, false, false, null, false, null, null, null, null, false, null, null, (Move) b, null, null, 0, false, false,
                            null, false, false, null, ~(1 | 1 << 3 | 1 << 15 | 1 << 26), 31));
                });
                return;
            }
            case 18: {
                ChessClock clock = (ChessClock) a;
                GameController controller = (GameController) b;
                // Polls every 100 ms and ends once the controller holds a different clock.
                while (job.delay(100) && controller.chessClock == clock) {
                    if (!clock.finished) continue;
                    job.onMain(() -> {
                        GameState s = (GameState) controller.gameStateFlow.getValue();
                        // Rechecked on the main thread because the clock or the game status may
                        // have changed since the poll.
                        if (controller.chessClock != clock || s.status != GameStatus.ONGOING) return;
                        // The side with no time left loses; if white's time is above zero, it was
                        // black that ran out.
                        Color winner = clock.whiteMillis <= 0 ? Color.BLACK : Color.WHITE;
                        // Clears bits 4 and 20, so only status becomes TIMEOUT and winner is set.
                        controller.gameStateFlow.updateState(null, GameState.copy(s, null, null, null, null, GameStatus.TIMEOUT, false, 0, false,
                                false, false, null, false, null, null, winner, null, false, null, null, null, null, null, 0, false, false, null,
                                false, false, null, ~(1 << 4 | 1 << 20), 31));
                    });
                    return;
                }
                return;
            }
            case 19: {
                GameController controller = (GameController) a;
                GameState snapshot = (GameState) b;
                // Search depth is 1, 2 or 3 for EASY, MEDIUM or HARD. The search runs on the job's
                // thread so the main thread stays free.
                Move best = bestMove(snapshot.board, 1 + snapshot.difficulty.ordinal());
                job.onMain(() -> {
                    GameState s = (GameState) controller.gameStateFlow.getValue();
                    // -513 is ~(1 << 9), so only aiThinking changes, to false, even when no move
                    // is played.
                    controller.gameStateFlow.updateState(null, GameState.copy(s, null, null, null, null, null, false, 0, false, false, false,
                            null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -513, 31));
                    // The move is played only if the board is still the same object the search
                    // started from, so a position that changed meanwhile gets no stale move. best
                    // is null only when there were no legal moves.
                    if (best != null && s.board == snapshot.board) controller.applyMove(best, false);
                });
                return;
            }
            default:
                // Any other index throws.
                Errors.noWhenBranchMatched();
        }
    }

    /**
     * Tries every legal move, best captures first, and keeps the first move with the highest
     * score. Alpha starts below -MATE, so even a move that loses to mate becomes a candidate. Each
     * child searches with the negated window, so it can stop early once it cannot beat the best
     * move so far.
     */
    private static Move bestMove(Board board, int depth) {
        Move best = null;
        int alpha = -MATE - 1;
        for (Move m : ordered(board)) {
            int score = -search(MoveGenerator.makeMove(board, m), depth - 1, -MATE - 1, -alpha, 1);
            if (score > alpha) {
                alpha = score;
                best = m;
            }
        }
        return best;
    }

    /**
     * Fail-hard negamax: scores are from the side to move's view, and each child's score is
     * negated. Moves are generated before the depth test, so leaves still detect mate (-MATE +
     * ply) and stalemate (0).
     */
    private static int search(Board board, int depth, int alpha, int beta, int ply) {
        ArrayList<Move> moves = ordered(board);
        if (moves.isEmpty()) return MoveGenerator.isInCheck(board, board.sideToMove) ? -MATE + ply : 0;
        if (depth <= 0) return evaluate(board);
        for (Move m : moves) {
            int score = -search(MoveGenerator.makeMove(board, m), depth - 1, -beta, -alpha, ply + 1);
            if (score >= beta) return beta;
            if (score > alpha) alpha = score;
        }
        return alpha;
    }

    /**
     * Sorts by descending gain so valuable captures and promotions are searched first, which helps
     * pruning. List.sort is stable, so moves with equal gain keep the generator's order.
     */
    private static ArrayList<Move> ordered(Board board) {
        ArrayList<Move> moves = MoveGenerator.allLegalMoves(board);
        moves.sort((x, y) -> gain(board, y) - gain(board, x));
        return moves;
    }

    private static int gain(Board board, Move m) {
        Piece victim = board.squares[m.to];
        // Example: a pawn taking a rook while promoting to a queen gives 500 + 900 = 1400. A move
        // onto an empty square, such as en passant, gains nothing for the capture.
        return (victim == null ? 0 : VALUE[victim.type.ordinal()]) + (m.promotion == null ? 0 : VALUE[m.promotion.ordinal()]);
    }

    /** Material and a centre bonus (pawns also gain by advancing), from the side to move's view. */
    private static int evaluate(Board board) {
        int score = 0;
        for (int sq = 0; sq < 64; sq++) {
            Piece p = board.squares[sq];
            if (p == null) continue;
            // Rank is counted from each side's own back rank, so pawn advancement is measured the
            // same way for both colors.
            int file = sq % 8, rank = p.color == Color.WHITE ? sq / 8 : 7 - sq / 8;
            // Ranges from 1 in a corner to 7 on the four centre squares. A white piece on e4 has
            // file 4 and rank 3, giving 7 - 0 - 0 = 7; a1 gives 7 - 3 - 3 = 1.
            int centre = 7 - Math.abs(2 * file - 7) / 2 - Math.abs(2 * rank - 7) / 2;
            // A white knight on e4 scores 320 + 3 * 7 = 341; a white pawn there scores 100 + 15 +
            // 7 = 122.
            int v = VALUE[p.type.ordinal()] + (p.type == Kind.KING ? 0 : p.type == Kind.PAWN ? 5 * rank + centre : 3 * centre);
            score += p.color == board.sideToMove ? v : -v;
        }
        return score;
    }
}
