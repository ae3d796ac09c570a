/*
 * Bundles the settings of one game against the computer: first holds the difficulty, second a
 * color and third the time control.
 */
package unnamed;

public final class AiSession {
    public final Difficulty first;
    public final Color second;
    public final TimeControl third;

    public AiSession(Difficulty difficulty, Color color, TimeControl timeControl) {
        first = difficulty;
        second = color;
        third = timeControl;
    }
}
