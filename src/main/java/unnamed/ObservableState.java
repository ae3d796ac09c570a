/*
 * Holds one value and calls every listener synchronously on the setting thread at each setValue,
 * even when the value is unchanged; observe returns a Subscription that removes the listener.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ObservableState {
    private volatile Object value;
    private final CopyOnWriteArrayList<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    public ObservableState(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object v) {
        value = v;
        for (Consumer<Object> l : listeners) l.accept(v);
    }

    public void updateState(Object expected, Object v) {
        // A null expected sets unconditionally; otherwise the current value must be the same
        // object, compared with ==.
        if (expected == null || expected == value) setValue(v);
    }

    public Subscription observe(Consumer<Object> listener) {
        listeners.add(listener);
        return new Subscription(() -> listeners.remove(listener));
    }
}
