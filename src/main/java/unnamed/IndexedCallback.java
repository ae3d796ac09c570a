/*
 * A consumer whose behavior is chosen by index at construction. Index 23 stamps the target's
 * lastActivityAt with the current time on every message and ignores the message itself; any other
 * index throws on accept.
 */
package unnamed;

import java.util.function.Consumer;

public final class IndexedCallback implements Consumer<GameMessage> {
    private final int index;
    private final Object target;

    public IndexedCallback(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    public void accept(GameMessage msg) {
        switch (index) {
            case 23: ((ClockSync) target).lastActivityAt = System.currentTimeMillis(); break;
            default: throw new IllegalArgumentException("index " + index);
        }
    }
}
