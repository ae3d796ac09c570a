package unnamed;

/** Images that arrived before the hello: first the avatar, second the cover. */
public final class PendingOpponentInfo {
    public final Object first, second;

    public PendingOpponentInfo(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
