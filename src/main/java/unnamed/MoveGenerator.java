/*
 * Generates legal chess moves and applies them to boards, with squares 0..63, a1 = 0, h8 = 63, and
 * white pawns moving toward higher ranks. pseudo lists a piece's moves by its movement rules.
 * legalMovesFrom then keeps only the moves where the board returned by makeMove leaves the mover's
 * king unattacked, as judged by isInCheck. makeMove clones the square array and never changes its
 * input board, so each candidate is tried independently.
 */
package unnamed;

import java.util.ArrayList;

public final class MoveGenerator {
    /** File and rank steps: four rook directions, then four bishop directions. */
    private static final int[] STEPS = {1, 0, 0, 1, -1, 0, 0, -1, 1, 1, -1, 1, -1, -1, 1, -1};
    private static final int[] KNIGHT_STEPS = {1, 2, 2, 1, 2, -1, 1, -2, -1, -2, -2, -1, -2, 1, -1, 2};
    private static final Kind[] PROMOTIONS = {Kind.QUEEN, Kind.ROOK, Kind.BISHOP, Kind.KNIGHT};

    public static ArrayList<Move> allLegalMoves(Board b) {
        ArrayList<Move> r = new ArrayList<>();
        for (int s = 0; s < 64; s++) r.addAll(legalMovesFrom(b, s));
        return r;
    }

    public static ArrayList<Move> legalMovesFrom(Board b, int s) {
        ArrayList<Move> r = new ArrayList<>();
        Piece p = b.squares[s];
        if (p == null || p.color != b.sideToMove) return r;
        for (Move m : pseudo(b, s, p)) if (!isInCheck(makeMove(b, m), p.color)) r.add(m);
        return r;
    }

    private static ArrayList<Move> pseudo(Board b, int s, Piece p) {
        ArrayList<Move> r = new ArrayList<>();
        Piece[] q = b.squares;
        Color them = p.color == Color.WHITE ? Color.BLACK : Color.WHITE;
        if (p.type == Kind.PAWN) {
            int dir = p.color == Color.WHITE ? 1 : -1, t = to(s, 0, dir);
            if (t >= 0 && q[t] == null) {
                pawn(s, t, r);
                int t2 = to(t, 0, dir);
                // The double push is tried only when the first square is empty, and only from rank
                // index 1 for white or 6 for black, where t2 is always on the board.
                if (s / 8 == (dir > 0 ? 1 : 6) && q[t2] == null) r.add(new Move(s, t2, null));
            }
            for (int df = -1; df <= 1; df += 2) {
                t = to(s, df, dir);
                if (t < 0) continue;
                // A diagonal step is a capture onto an enemy piece, or an en passant move onto the
                // board's empty en passant square.
                if (q[t] != null && q[t].color == them) pawn(s, t, r);
                else if (t == b.enPassant && q[t] == null) r.add(new Move(s, t, null, true));
            }
        } else if (p.type == Kind.KNIGHT || p.type == Kind.KING) {
            int[] d = p.type == Kind.KNIGHT ? KNIGHT_STEPS : STEPS;
            for (int i = 0; i < 16; i += 2) {
                int t = to(s, d[i], d[i + 1]);
                if (t >= 0 && (q[t] == null || q[t].color == them)) r.add(new Move(s, t, null));
            }
            // castling holds white's rights in bits 0-1 and black's in bits 2-3; after the shift,
            // 1 means king side and 2 queen side.
            int base = p.color == Color.WHITE ? 0 : 56, rights = b.castling >> (base == 0 ? 0 : 2);
            // Castling needs the king on its start square and not in check, empty squares between,
            // the side's rook in the corner, and an unattacked crossing square; the landing square
            // is checked by the legality filter.
            if (p.type == Kind.KING && s == base + 4 && !attacked(b, s, them)) {
                if ((rights & 1) != 0 && q[base + 5] == null && q[base + 6] == null && is(q, base + 7, p.color, Kind.ROOK)
                        && !attacked(b, base + 5, them)) r.add(new Move(s, base + 6, null));
                if ((rights & 2) != 0 && q[base + 3] == null && q[base + 2] == null && q[base + 1] == null
                        && is(q, base, p.color, Kind.ROOK) && !attacked(b, base + 3, them)) r.add(new Move(s, base + 2, null));
            }
        } else {
            // Bishops use pairs 4..7 of STEPS, rooks pairs 0..3, and the queen all eight.
            for (int i = p.type == Kind.BISHOP ? 8 : 0; i < (p.type == Kind.ROOK ? 8 : 16); i += 2) {
                for (int t = to(s, STEPS[i], STEPS[i + 1]); t >= 0; t = to(t, STEPS[i], STEPS[i + 1])) {
                    if (q[t] == null || q[t].color == them) r.add(new Move(s, t, null));
                    if (q[t] != null) break;
                }
            }
        }
        return r;
    }

    private static void pawn(int s, int t, ArrayList<Move> r) {
        if (t < 8 || t > 55) for (Kind k : PROMOTIONS) r.add(new Move(s, t, k));
        else r.add(new Move(s, t, null));
    }

    private static int to(int s, int df, int dr) {
        // File and rank are checked separately, so a step never wraps onto another rank: from 7
        // (h1), one file right gives -1, not 8.
        int f = s % 8 + df, r = s / 8 + dr;
        return f < 0 || f > 7 || r < 0 || r > 7 ? -1 : r * 8 + f;
    }

    private static boolean is(Piece[] q, int t, Color c, Kind k) {
        return t >= 0 && q[t] != null && q[t].color == c && q[t].type == k;
    }

    static boolean attacked(Board b, int s, Color by) {
        Piece[] q = b.squares;
        // A white pawn attacks upward, so it stands one rank below s: for s = 28 (e4) that is 19
        // or 21.
        int dr = by == Color.WHITE ? -1 : 1;
        if (is(q, to(s, -1, dr), by, Kind.PAWN) || is(q, to(s, 1, dr), by, Kind.PAWN)) return true;
        for (int i = 0; i < 16; i += 2) {
            if (is(q, to(s, KNIGHT_STEPS[i], KNIGHT_STEPS[i + 1]), by, Kind.KNIGHT) || is(q, to(s, STEPS[i], STEPS[i + 1]), by, Kind.KING)) return true;
            int t = s;
            do t = to(t, STEPS[i], STEPS[i + 1]); while (t >= 0 && q[t] == null);
            if (is(q, t, by, Kind.QUEEN) || is(q, t, by, i < 8 ? Kind.ROOK : Kind.BISHOP)) return true;
        }
        return false;
    }

    public static boolean isInCheck(Board b, Color c) {
        for (int s = 0; s < 64; s++) {
            // The first king of that color decides; a board without one is never in check.
            if (is(b.squares, s, c, Kind.KING)) return attacked(b, s, c == Color.WHITE ? Color.BLACK : Color.WHITE);
        }
        return false;
    }

    /** En passant, castling and a missing promotion (queen) are read off the board, so a bare from-to move works too. */
    public static Board makeMove(Board b, Move m) {
        Piece[] q = b.squares.clone();
        Piece p = q[m.from];
        boolean pawn = p.type == Kind.PAWN, white = p.color == Color.WHITE;
        // A pawn moving diagonally onto an empty square is taking en passant: white e5 (36) to d6
        // (43) removes the pawn on 35.
        if (pawn && (m.to - m.from) % 8 != 0 && q[m.to] == null) q[m.to + (white ? -8 : 8)] = null;
        int half = pawn || q[m.to] != null ? 0 : b.halfmoveClock + 1;
        Kind k = m.promotion != null ? m.promotion : pawn && (m.to < 8 || m.to > 55) ? Kind.QUEEN : null;
        q[m.to] = k != null ? new Piece(k, p.color) : p;
        q[m.from] = null;
        // A two-square king move is castling: e1 (4) to g1 (6) moves the rook from 7 to 5, and e1
        // to c1 (2) moves it from 0 to 3.
        if (p.type == Kind.KING && Math.abs(m.to - m.from) == 2) {
            int rook = m.to > m.from ? m.to + 1 : m.to - 2;
            q[(m.from + m.to) / 2] = q[rook];
            q[rook] = null;
        }
        // Any move from or to a king or rook start square clears the matching rights. A double
        // push records the skipped square, so 12 to 28 gives 20. The full-move number rises after
        // black moves.
        return new Board(q, white ? Color.BLACK : Color.WHITE, b.castling & ~(rights(m.from) | rights(m.to)),
                pawn && Math.abs(m.to - m.from) == 16 ? (m.from + m.to) / 2 : -1, half, b.fullmove + (white ? 0 : 1));
    }

    private static int rights(int s) {
        // e1 clears 3, e8 12, h1 1, a1 2, h8 4, a8 8.
        return s == 4 ? 3 : s == 60 ? 12 : s == 7 ? 1 : s == 0 ? 2 : s == 63 ? 4 : s == 56 ? 8 : 0;
    }
}
