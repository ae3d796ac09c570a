/*
 * Iterates a list from a given start index to its current end. Calling next past the end throws
 * from List.get, and remove is unsupported.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

public final class EntryIterator implements Iterator<Object> {
    private int index;
    private final List list;

    public EntryIterator(int start, List list) {
        this.index = start;
        this.list = list;
    }

    public boolean hasNext() {
        return index < list.size();
    }

    public Object next() {
        return list.get(index++);
    }
}
