/*
 * A function chosen by index: index 23 turns a Byte into two lowercase hex digits, so 10 gives
 * "0a" and -1 gives "ff"; other indexes throw.
 */
package unnamed;

import java.util.function.Function;

public final class IndexedFunction implements Function<Object, Object> {
    private final int index;

    public IndexedFunction(int index, byte unused) {
        this.index = index;
    }

    public Object apply(Object o) {
        switch (index) {
            case 23: return String.format("%02x", (Byte) o);
            default: throw new IllegalArgumentException("index " + index);
        }
    }
}
