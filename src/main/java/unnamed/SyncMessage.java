/*
 * Game message carrying only a session id, serialized through the inherited json helper as sync.
 */
package unnamed;

public final class SyncMessage extends GameMessage {
    public final String sessionId;

    public SyncMessage(String sessionId) {
        this.sessionId = sessionId;
    }

    public String serialize() {
        return json("sync", "sessionId", sessionId);
    }
}
