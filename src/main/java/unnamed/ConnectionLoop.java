/*
 * Every state change, whether from the observer or from the job's accept, goes through follow.
 * follow may send the hello and then posts an update to the main thread. There the update is
 * dropped if the controller has moved to another connection. Otherwise the game state is copied
 * with only connectionState replaced.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyPair;
import java.util.function.Consumer;

/**
 * Mirrors conn.state into the game state and sends the hello once connected. It listens from construction, before the connection
 * starts, so the hello is sent on the connection's thread before it reads, ahead of anything sent in reply to the peer's hello.
 */
public final class ConnectionLoop implements Consumer<CoroutineJob> {
    private final NetworkConnection conn;
    private final GameController controller;
    private final ConnectionStatus status;
    /**
     * Captured once at construction, so the hello carries the profile as it was then.
     */
    private final OnlineGameInfo me = Ratings.currentOnline();
    private final Handler main = new Handler(Looper.getMainLooper());

    public ConnectionLoop(NetworkConnection conn, GameController controller, ConnectionStatus status, Object continuation, int index) {
        this.conn = conn;
        this.controller = controller;
        this.status = status;
        conn.state.observe(this::follow);
    }

    public void accept(CoroutineJob job) {
        // Repeats the current state. This is harmless if the observer already saw it, because the
        // hello is sent at most once and the copy just rewrites the same value.
        follow(conn.state.getValue());
    }

    private void follow(Object connectionState) {
        if (connectionState == ConnectionState.CONNECTED) sendHello();
        main.post(() -> {
            if (controller.connection != conn) return;
            // The mask clears only bit 21, so every other field is kept. The state is read again
            // here rather than taken from the argument, so even a late post shows the latest
            // value.
            controller.gameStateFlow.updateState(null, GameState.copy((GameState) controller.gameStateFlow.getValue(), null, null, null, null,
                    null, false, 0, false, false, false, null, false, null, null, null, (ConnectionState) conn.state.getValue(), false, null, null,
                    null, null, null, 0, false, false, null, false, false, null, ~(1 << 21), 31));
        });
    }

    private void sendHello() {
        // Testing and setting the flag under the status lock means concurrent calls send at most
        // one hello.
        synchronized (status) {
            if (status.helloSent) return;
            status.helloSent = true;
        }
        KeyPair pair = controller.keyPair;
        String exchangeKey = pair == null ? null : Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        KeyStore ks = controller.keyStore;
        // Only the host announces its time control; a guest sends zeros for both values.
        TimeControl tc = controller.isHost ? controller.timeControl : null;
        // The signature covers the profile fields and the exchange key. Without a key store, both
        // the public key and the signature are null.
        conn.send(new HelloMessage(me.id, me.name, me.rating, me.avatar, me.cover, ks == null ? null : ks.publicKey,
                ks == null ? null : ks.sign(KeyStore.signedPayload(me.id, me.name, me.rating, me.avatar, me.cover, exchangeKey)),
                exchangeKey, 4, tc == null ? 0 : tc.initialSeconds, tc == null ? 0 : tc.incrementSeconds));
    }
}
