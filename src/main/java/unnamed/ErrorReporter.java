/*
 * Logs a job failure with its stack trace to the Android log under tag GAME.
 */
package unnamed;

public final class ErrorReporter {
    public static void report(Throwable t) {
        android.util.Log.e("GAME", "error", t);
    }
}
