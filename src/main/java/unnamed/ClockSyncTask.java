/*
 * Runs as a job's body and checks the connection every 3 s. It ends when the connection
 * disconnects, goes silent or the job is cancelled.
 */
package unnamed;

import java.util.function.Consumer;

/** Sends an AckMessage every 3 s while connected and closes the connection after 20 s without any message. */
public final class ClockSyncTask implements Consumer<CoroutineJob> {
    private final ClockSync sync;

    public ClockSyncTask(ClockSync sync, Object continuation) {
        this.sync = sync;
    }

    public void accept(CoroutineJob job) {
        NetworkConnection c = sync.conn;
        while (job.delay(3000)) {
            Object s = c.state.getValue();
            long now = System.currentTimeMillis();
            if (s == ConnectionState.DISCONNECTED) return;
            if (s != ConnectionState.CONNECTED) {
                // While the connection is not yet connected, the silence timer is reset, so
                // connecting time never counts toward the 20 s.
                sync.lastActivityAt = now;
            } else if (now - sync.lastActivityAt > 20000) {
                Log.write("GAME", "Соперник молчит — соединение закрыто");
                c.close();
                return;
            } else {
                c.send(new AckMessage());
            }
        }
    }
}
