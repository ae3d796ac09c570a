/*
 * An immutable pair of from and to square values.
 */
package unnamed;

public final class PendingPromotion {
    public final int from;
    public final int to;

    public PendingPromotion(int from, int to) {
        this.from = from;
        this.to = to;
    }
}
