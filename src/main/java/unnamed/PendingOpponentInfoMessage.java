/*
 * Serialized as a JSON "info" object; Messages.parse rebuilds it with mask 0, so both images it
 * receives are kept.
 */
package unnamed;

/** The sender's avatar or cover image; mask bit 0 leaves the avatar out, bit 1 the cover. */
public final class PendingOpponentInfoMessage extends GameMessage {
    public final String avatar, cover, sessionId;

    public PendingOpponentInfoMessage(String avatar, String cover, String sessionId, int mask) {
        // Mask 1 keeps only the cover, 2 only the avatar, and 3 neither.
        this.avatar = (mask & 1) != 0 ? null : avatar;
        this.cover = (mask & 2) != 0 ? null : cover;
        this.sessionId = sessionId;
    }

    public String serialize() {
        return json("info", "avatar", avatar, "cover", cover, "sessionId", sessionId);
    }
}
