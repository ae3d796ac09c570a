/*
 * Small array helpers: joining two byte arrays, copying a range, boxing a prefix and listing the
 * pieces on a board.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ByteUtils {
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static byte[] slice(int from, int to, byte[] bytes) {
        // from is inclusive and to is exclusive; a to beyond the end pads the copy with zeros.
        return Arrays.copyOfRange(bytes, from, to);
    }

    public static List take(byte[] bytes, int n) {
        ArrayList<Byte> r = new ArrayList<>();
        // Stops at the array's end, so an n larger than the length returns every byte.
        for (int i = 0; i < Math.min(n, bytes.length); i++) r.add(bytes[i]);
        return r;
    }

    public static ArrayList<Piece> piecesOf(Piece[] squares) {
        ArrayList<Piece> r = new ArrayList<>();
        // Keeps square-index order and skips empty squares.
        for (Piece p : squares) if (p != null) r.add(p);
        return r;
    }
}
