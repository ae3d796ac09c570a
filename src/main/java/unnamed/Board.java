/*
 * Holds one position as a 64-square array plus the side to move, castling rights, en passant
 * square and the two move counters, and renders it as FEN.
 */
package unnamed;

public final class Board {
    /**
     * Index is rank * 8 + file, so 0 is a1 and 63 is h8; null marks an empty square.
     */
    public final Piece[] squares;
    public final Color sideToMove;
    /** Bits 1 = K, 2 = Q, 4 = k, 8 = q. */
    public final int castling;
    /**
     * Square index, or a negative value for none, which toFen prints as "-".
     */
    public final int enPassant;
    public final int halfmoveClock;
    public final int fullmove;

    public Board(Piece[] squares, Color sideToMove, int castling, int enPassant, int halfmoveClock, int fullmove) {
        this.squares = squares;
        this.sideToMove = sideToMove;
        this.castling = castling;
        this.enPassant = enPassant;
        this.halfmoveClock = halfmoveClock;
        this.fullmove = fullmove;
    }

    public String toFen() {
        StringBuilder s = new StringBuilder();
        for (int r = 7; r >= 0; r--) {
            int e = 0;
            for (int f = 0; f < 8; f++) {
                Piece p = squares[r * 8 + f];
                if (p == null) {
                    e++;
                    continue;
                }
                if (e > 0) s.append(e);
                e = 0;
                // Relies on Kind's ordinal order matching "pnbrqk"; white pieces are uppercased.
                char c = "pnbrqk".charAt(p.type.ordinal());
                s.append(p.color == Color.WHITE ? Character.toUpperCase(c) : c);
            }
            if (e > 0) s.append(e);
            if (r > 0) s.append('/');
        }
        s.append(sideToMove == Color.WHITE ? " w " : " b ");
        for (int i = 0; i < 4; i++) if ((castling >> i & 1) != 0) s.append("KQkq".charAt(i));
        // For the starting position the result is "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w
        // KQkq - 0 1".
        if (castling == 0) s.append('-');
        return s.append(' ').append(enPassant < 0 ? "-" : Move.name(enPassant)).append(' ').append(halfmoveClock).append(' ').append(fullmove).toString();
    }
}
