/*
 * One move as UCI text, with the sender's remaining milliseconds, session id and move number,
 * serialized as a JSON "move" object that Messages.parse reads back.
 */
package unnamed;

public final class MoveMessage extends GameMessage {
    public final String uci, sessionId;
    public final long remainingMillis;
    public final int moveNumber;

    public MoveMessage(String uci, long remainingMillis, String sessionId, int moveNumber) {
        this.uci = uci;
        this.remainingMillis = remainingMillis;
        this.sessionId = sessionId;
        this.moveNumber = moveNumber;
    }

    public String serialize() {
        return json("move", "uci", uci, "remainingMillis", remainingMillis, "sessionId", sessionId, "moveNumber", moveNumber);
    }
}
