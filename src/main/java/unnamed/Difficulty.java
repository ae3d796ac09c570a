/*
 * Three computer levels in increasing order; ENTRIES lists them in declaration order.
 */
package unnamed;

import java.util.List;

public enum Difficulty {
    EASY, MEDIUM, HARD;

    public static final List<Difficulty> ENTRIES = List.of(values());
}
