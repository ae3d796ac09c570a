package unnamed;

public final class SavedGame {
    public final String fen;
    public final boolean myColorWhite;
    public final String difficulty;
    public final int initialSeconds;
    public final int incrementSeconds;

    public SavedGame(String fen, boolean myColorWhite, String difficulty, int initialSeconds, int incrementSeconds) {
        this.fen = fen;
        this.myColorWhite = myColorWhite;
        this.difficulty = difficulty;
        this.initialSeconds = initialSeconds;
        this.incrementSeconds = incrementSeconds;
    }
}
