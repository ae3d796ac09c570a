/*
 * Holds a puzzle id, a fen string and a raw solution list, which itself can still change.
 */
package unnamed;

import java.util.ArrayList;

public final class Puzzle {
    public final int id;
    public final String fen;
    public final ArrayList solution;

    public Puzzle(int id, String fen, ArrayList solution) {
        this.id = id;
        this.fen = fen;
        this.solution = solution;
    }
}
