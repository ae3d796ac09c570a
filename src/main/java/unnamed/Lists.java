/*
 * Helpers for untyped lists. first throws on an empty list, getOrNull returns null outside
 * 0..size-1, and plus returns a new list with the item appended. joinToString gives "[1, 2]" for
 * [1, 2] with ", ", "[" and "]".
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Lists {
    public static Object first(List list) {
        return list.get(0);
    }

    public static Object getOrNull(int index, List list) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static List plus(List list, Object item) {
        ArrayList result = new ArrayList(list);
        result.add(item);
        return result;
    }

    public static String joinToString(List items, String separator, String prefix, String postfix, Function transform, int mask) {
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(separator);
            // Without a transform the item is appended as its string form, so a null item gives
            // "null".
            sb.append(transform == null ? items.get(i) : transform.apply(items.get(i)));
        }
        return sb.append(postfix == null ? "" : postfix).toString();
    }
}
