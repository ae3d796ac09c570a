/*
 * Carries one rematch step together with its game and session ids, and serializes all three as
 * JSON of type "action". A null field is written as JSON null rather than left out.
 */
package unnamed;

/** A rematch step: action is "offer", "accept" or "decline". */
public final class ActionMessage extends GameMessage {
    public final String action, gameId, sessionId;

    public ActionMessage(String action, String gameId, String sessionId) {
        this.action = action;
        this.gameId = gameId;
        this.sessionId = sessionId;
    }

    public String serialize() {
        return json("action", "action", action, "gameId", gameId, "sessionId", sessionId);
    }
}
