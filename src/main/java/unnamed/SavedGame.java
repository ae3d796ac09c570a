/*
 * An immutable snapshot of a game: position text, whether the local player is white, difficulty
 * name, time control in seconds, and each side's remaining milliseconds.
 */
package unnamed;

public final class SavedGame {
    public final String fen;
    public final boolean myColorWhite;
    public final String difficulty;
    public final int initialSeconds;
    public final int incrementSeconds;
    public final long whiteMillis;
    public final long blackMillis;

    public SavedGame(String fen, boolean myColorWhite, String difficulty, int initialSeconds, int incrementSeconds, long whiteMillis, long blackMillis) {
        this.fen = fen;
        this.myColorWhite = myColorWhite;
        this.difficulty = difficulty;
        this.initialSeconds = initialSeconds;
        this.incrementSeconds = incrementSeconds;
        this.whiteMillis = whiteMillis;
        this.blackMillis = blackMillis;
    }
}
