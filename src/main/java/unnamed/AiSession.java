package unnamed;

public final class AiSession {
    public final Object first;
    public final Object second;
    public final Object third;

    public AiSession(Difficulty difficulty, Color color, TimeControl timeControl) {
        first = difficulty;
        second = color;
        third = timeControl;
    }
}
