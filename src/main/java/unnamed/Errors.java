/*
 * Throws IllegalStateException when a switch reaches an unexpected case.
 */
package unnamed;

public final class Errors {
    public static void noWhenBranchMatched() {
        throw new IllegalStateException("no branch matched");
    }
}
