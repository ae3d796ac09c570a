/*
 * Closes a resource without throwing. A close failure is attached to cause as a suppressed
 * exception, or dropped when cause is null; a null resource is ignored.
 */
package unnamed;

import java.io.Closeable;

public final class CloseableUtils {
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable t) {
            if (cause != null) cause.addSuppressed(t);
        }
    }
}
