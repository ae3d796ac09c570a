/*
 * Mutable holder with one public boolean flag, false until a caller sets it.
 */
package unnamed;

public final class ConnectionStatus {
    public boolean helloSent;
}
