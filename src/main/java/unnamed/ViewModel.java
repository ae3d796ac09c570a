/*
 * Base class owning a Scope; clear cancels it, then calls onCleared.
 */
package unnamed;

public abstract class ViewModel {
    public final Scope scope = new Scope();

    public void onCleared() {}

    public final void clear() {
        scope.cancel();
        onCleared();
    }
}
