/*
 * Holds one connection's heartbeat job, a subscription and the activity timestamps. stop cancels
 * whichever of the job and the subscription has been set.
 */
package unnamed;

/** The heartbeat of one connection: lastActivityAt is the time the last message arrived. */
public final class ClockSync {
    public final NetworkConnection conn;
    public CoroutineJob job;
    public Subscription subscription;
    /**
     * volatile because the heartbeat thread reads these fields while other threads write them.
     */
    public volatile long startedAt, lastActivityAt;

    public ClockSync(Scope scope, NetworkConnection conn) {
        this.conn = conn;
    }

    public void stop() {
        if (job != null) job.cancel();
        if (subscription != null) subscription.cancel();
    }
}
