/*
 * Thin helpers: one wraps a value in an ObservableState, the other returns a view model's scope.
 */
package unnamed;

public final class CoroutineHelpers {
    public static ObservableState mutableState(Object value) {
        return new ObservableState(value);
    }

    public static Scope viewModelScope(ViewModel vm) {
        return vm.scope;
    }
}
