/*
 * Tracks both players' remaining time and charges elapsed wall-clock time to whichever side is on
 * turn. Snapshots are published through state. All methods are synchronized, so the ticker thread
 * and callers always see consistent values.
 */
package unnamed;

/** Counts down the side on turn; ticks about every 100 ms in its scope while running. */
public final class ChessClock {
    public final TimeControl timeControl;
    public long whiteMillis;
    public long blackMillis;
    public volatile boolean finished;
    public final ObservableState state;
    private Color turn;
    private long lastUpdate;
    private CoroutineJob ticker;
    private final Scope scope;

    public ChessClock(TimeControl timeControl, Scope scope) {
        this.timeControl = timeControl;
        this.scope = scope;
        whiteMillis = blackMillis = timeControl.initialSeconds * 1000L;
        state = new ObservableState(new ClockSnapshot(whiteMillis, blackMillis));
    }

    public synchronized void startTurn(Color color) {
        update();
        // Once stop has cancelled the ticker, elapsed time is still charged but the turn is never
        // set again, so the clock stays stopped.
        if (ticker != null && ticker.cancelled) return;
        turn = color;
        if (ticker == null && !finished) ticker = CoroutineJob.launch(scope, null, job -> {
            while (job.delay(100) && !finished) {
                update();
                publish();
            }
        }, 3);
    }

    public synchronized void update() {
        long now = System.currentTimeMillis();
        if (turn != null && !finished) {
            // Example: white at 300000 ms with 250 ms since the last update leaves 299750. A
            // result at or below zero clamps to 0 and marks the clock finished.
            long left = (turn == Color.WHITE ? whiteMillis : blackMillis) - (now - lastUpdate);
            if (left <= 0) {
                left = 0;
                finished = true;
            }
            if (turn == Color.WHITE) whiteMillis = left;
            else blackMillis = left;
        }
        // Refreshed even when no turn is running, so a paused stretch is never charged to the next
        // turn.
        lastUpdate = now;
    }

    public synchronized void publish() {
        state.setValue(new ClockSnapshot(whiteMillis, blackMillis));
    }

    public synchronized void stop() {
        update();
        turn = null;
        if (ticker != null) ticker.cancel();
    }
}
