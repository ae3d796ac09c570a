/*
 * Immutable pair of both sides' remaining milliseconds, as published by the chess clock.
 */
package unnamed;

public final class ClockSnapshot {
    public final long whiteMillis;
    public final long blackMillis;

    public ClockSnapshot(long whiteMillis, long blackMillis) {
        this.whiteMillis = whiteMillis;
        this.blackMillis = blackMillis;
    }
}
