/*
 * An immutable kind and color; boards made by makeMove share these instances.
 */
package unnamed;

public final class Piece {
    public final Kind type;
    public final Color color;

    public Piece(Kind type, Color color) {
        this.type = type;
        this.color = color;
    }
}
