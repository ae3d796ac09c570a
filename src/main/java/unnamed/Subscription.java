/*
 * Handle whose cancel runs the callback given at construction, once per call.
 */
package unnamed;

public final class Subscription {
    private final Runnable onCancel;

    public Subscription(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    public void cancel() {
        onCancel.run();
    }
}
