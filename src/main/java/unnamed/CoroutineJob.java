/*
 * launch registers the job with its scope and runs the block on a new thread. cancel sets the flag
 * and interrupts the thread, which wakes delay at once. Work posted through onMain checks the flag
 * when it runs, so a cancelled job's results are dropped.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/** A job on its own daemon thread, with a cancellable delay and a hop to the main Looper. */
public final class CoroutineJob {
    public volatile boolean cancelled;
    private Thread thread;

    public static CoroutineJob launch(Scope scope, Object context, Consumer<CoroutineJob> block, int mask) {
        CoroutineJob job = new CoroutineJob();
        // If the scope refuses the job, the job comes back already cancelled and nothing runs.
        if (!scope.add(job)) {
            job.cancelled = true;
            return job;
        }
        job.thread = new Thread(() -> {
            try {
                block.accept(job);
            } catch (Throwable t) {
                // Failures after cancellation, such as those triggered by the interrupt, are not
                // reported.
                if (!job.cancelled) ErrorReporter.report(t);
            }
        });
        // Daemon, so a running job never keeps the process from exiting.
        job.thread.setDaemon(true);
        job.thread.start();
        return job;
    }

    public void cancel() {
        cancelled = true;
        if (thread != null) thread.interrupt();
    }

    /** Returns false when the job was cancelled before or during the wait. */
    public boolean delay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            cancelled = true;
        }
        return !cancelled;
    }

    public void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!cancelled) r.run();
        });
    }
}
