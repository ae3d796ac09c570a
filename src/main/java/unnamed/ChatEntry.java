package unnamed;

/**
 * Holds one chat line for display: its text, an attachment, whether the local player sent it, and
 * a timestamp.
 */
public final class ChatEntry {
    public final String text, attachment;
    public final boolean mine;
    public final long time;

    public ChatEntry(String text, String attachment, boolean mine, long time) {
        this.text = text;
        this.attachment = attachment;
        this.mine = mine;
        this.time = time;
    }
}
