/*
 * Collects jobs until cancel, which cancels each job and clears the list. After that, add refuses
 * the job and returns false, so the caller knows it was not kept.
 */
package unnamed;

import java.util.ArrayList;

public final class Scope {
    private final ArrayList<CoroutineJob> jobs = new ArrayList<>();
    private boolean cancelled;

    synchronized boolean add(CoroutineJob job) {
        if (!cancelled) jobs.add(job);
        return !cancelled;
    }

    public synchronized void cancel() {
        cancelled = true;
        for (CoroutineJob job : jobs) job.cancel();
        jobs.clear();
    }
}
