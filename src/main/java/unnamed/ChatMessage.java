/*
 * Carries one chat text with its attachment and session id, serialized as JSON of type "chat";
 * null fields become JSON null.
 */
package unnamed;

public final class ChatMessage extends GameMessage {
    public final String text, attachment, sessionId;

    public ChatMessage(String text, String attachment, String sessionId) {
        this.text = text;
        this.attachment = attachment;
        this.sessionId = sessionId;
    }

    public String serialize() {
        return json("chat", "text", text, "attachment", attachment, "sessionId", sessionId);
    }
}
