package unnamed;

/**
 * Writes the message to the Android log at info level under tag.
 */
public final class Log {
    public static void write(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
