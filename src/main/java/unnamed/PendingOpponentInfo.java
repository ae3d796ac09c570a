/*
 * An immutable pair of strings, taken unchecked from the constructor.
 */
package unnamed;

/** Images that arrived before the hello: first the avatar, second the cover. */
public final class PendingOpponentInfo {
    public final String first, second;

    public PendingOpponentInfo(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
