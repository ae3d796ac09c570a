/*
 * Small string helpers: isBlank treats null as blank, and take clips n to the string's length.
 */
package unnamed;

public final class Strings {
    public static int indexOf(String s, char c) {
        return s.indexOf(c);
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static String take(String s, int n) {
        return s.substring(0, Math.min(n, s.length()));
    }
}
