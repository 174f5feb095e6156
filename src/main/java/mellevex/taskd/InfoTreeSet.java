/*
 * A TreeSet that orders its elements only by the comparator handed to its constructor.
 */
package mellevex.taskd;

import java.util.Comparator;
import java.util.TreeSet;

public class InfoTreeSet<T> extends TreeSet<T>
{
    private static final long serialVersionUID = 1L;

    public InfoTreeSet(Comparator<? super T> comparator, Queue queue)
    {
        super(comparator);
    }
}
