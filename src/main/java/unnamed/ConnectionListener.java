/*
 * Routes each incoming game message to the controller. Index 0 calls handleMessage with false; any
 * other index throws IllegalArgumentException on the first message.
 */
package unnamed;

import java.util.function.Consumer;

public final class ConnectionListener implements Consumer<GameMessage> {
    private final GameController controller;
    private final int index;

    public ConnectionListener(GameController controller, int index) {
        this.controller = controller;
        this.index = index;
    }

    public void accept(GameMessage msg) {
        switch (index) {
            case 0: controller.handleMessage(msg, false); break;
            default: throw new IllegalArgumentException("index " + index);
        }
    }
}
