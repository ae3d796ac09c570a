/*
 * Parses FEN into a Board, compares strings with null-safe equality, and builds player profiles
 * while remembering each player's last known avatar and cover.
 */
package unnamed;

import java.util.HashMap;
import java.util.Objects;

public final class ChessUtils {
    private static final HashMap<String, String[]> IMAGES = new HashMap<>();

    /** Missing trailing fields default to "w - - 0 1". */
    public static Board parseFen(String fen) {
        String[] f = fen.trim().split("\\s+");
        Piece[] q = new Piece[64];
        // Parsing starts at rank 8 on the a-file. A digit skips that many empty squares and '/'
        // moves one rank down.
        int r = 7, c = 0;
        for (char ch : f[0].toCharArray()) {
            if (ch == '/') {
                r--;
                c = 0;
            } else if (ch >= '1' && ch <= '8') c += ch - '0';
            else q[r * 8 + c++] = new Piece(Kind.values()["pnbrqk".indexOf(Character.toLowerCase(ch))], Character.isUpperCase(ch) ? Color.WHITE : Color.BLACK);
        }
        int cr = 0;
        // Each of K, Q, k, q present in the field sets bit 1, 2, 4 or 8 respectively; "-" leaves
        // 0.
        for (int i = 0; i < 4; i++) if (f.length > 2 && f[2].indexOf("KQkq".charAt(i)) >= 0) cr |= 1 << i;
        // Only "b" gives black. An en passant field that is not two characters long, such as "-",
        // becomes -1. Non-numeric counters throw NumberFormatException.
        return new Board(q, f.length > 1 && f[1].equals("b") ? Color.BLACK : Color.WHITE, cr,
                f.length > 3 && f[3].length() == 2 ? MoveParser.square(f[3], 0) : -1,
                f.length > 4 ? Integer.parseInt(f[4]) : 0, f.length > 5 ? Integer.parseInt(f[5]) : 1);
    }

    public static boolean sameText(String a, String b) {
        return Objects.equals(a, b);
    }

    public static synchronized OnlineGameInfo playerNames(String playerId, String name, int rating, String avatar, String cover) {
        // A null avatar or cover keeps the value cached by an earlier call for the same player.
        String[] s = IMAGES.computeIfAbsent(playerId, k -> new String[2]);
        if (avatar != null) s[0] = avatar;
        if (cover != null) s[1] = cover;
        return new OnlineGameInfo(playerId, name, s[0], s[1], rating, false);
    }
}
