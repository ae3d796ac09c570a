/*
 * Immutable clock settings: starting seconds, seconds added per move, and a display label. Two
 * presets give ten minutes for computer play and 5 + 2 for network games.
 */
package unnamed;

public final class TimeControl {
    public static final TimeControl AI_DEFAULT = new TimeControl(600, 0, "10 min");
    public static final TimeControl NETWORK_DEFAULT = new TimeControl(300, 2, "5 + 2");
    public final int initialSeconds;
    public final int incrementSeconds;
    public final String label;

    public TimeControl(int initialSeconds, int incrementSeconds, String label) {
        this.initialSeconds = initialSeconds;
        this.incrementSeconds = incrementSeconds;
        this.label = label;
    }
}
