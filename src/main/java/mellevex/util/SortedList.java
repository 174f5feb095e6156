/*
 * Keeps items in comparator order by inserting each at the position a binary search finds.
 */
package mellevex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortedList<T> {

    private ArrayList<T> m_list = new ArrayList<T>();
    private Comparator<? super T> m_comparator;

    public SortedList(Comparator<? super T> comparator) {
        m_comparator = comparator;
    }

    public void add(T item) {
        int pos = Collections.binarySearch(m_list, item, m_comparator);
        // A negative result encodes the insertion point as -(point) - 1. A found equal item puts
        // the new one at that index, and which of several equal items is found is not defined.
        if (pos < 0) pos = -pos - 1;
        m_list.add(pos, item);
    }

    public boolean remove(Object item) {
        // Removes by equals, not by the comparator.
        return m_list.remove(item);
    }

    public T[] toArray(T[] array) {
        return m_list.toArray(array);
    }
}
