/*
 * Serializes a draw offer or reply as JSON of type "draw". For an offer, response is written as
 * JSON null, so the key is still present.
 */
package unnamed;

/** response: null for an offer, true or false for the answer. */
public final class DrawMessage extends GameMessage {
    public final Boolean response;
    public final String sessionId;

    public DrawMessage(Boolean response, String sessionId) {
        this.response = response;
        this.sessionId = sessionId;
    }

    public String serialize() {
        return json("draw", "response", response, "sessionId", sessionId);
    }
}
