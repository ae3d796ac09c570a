/*
 * Reads text like "e7e8q" into a Move. Each square comes from square, so "e2" gives 12. An
 * optional fifth letter n, b, r or q maps to KNIGHT through QUEEN; any other letter means no
 * promotion.
 */
package unnamed;

public final class MoveParser {
    /** Malformed text gives a move from and to -1, which matches no legal move. */
    public static Move parse(String uci) {
        if (uci == null || uci.length() < 4) return new Move(-1, -1, null);
        int p = uci.length() > 4 ? "nbrq".indexOf(uci.charAt(4)) : -1;
        return new Move(square(uci, 0), square(uci, 2), p < 0 ? null : Kind.values()[p + 1]);
    }

    static int square(String s, int i) {
        int f = s.charAt(i) - 'a', r = s.charAt(i + 1) - '1';
        return f < 0 || f > 7 || r < 0 || r > 7 ? -1 : r * 8 + f;
    }
}
