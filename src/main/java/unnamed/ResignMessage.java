/*
 * A resignation naming the winning color, serialized as a JSON "resign" object.
 */
package unnamed;

public final class ResignMessage extends GameMessage {
    public final boolean whiteWins;
    public final String sessionId;

    public ResignMessage(boolean whiteWins, String sessionId) {
        this.whiteWins = whiteWins;
        this.sessionId = sessionId;
    }

    public String serialize() {
        return json("resign", "whiteWins", whiteWins, "sessionId", sessionId);
    }
}
