/*
 * ArrayList ordered by comparing elements pairwise in order; the first unequal pair decides,
 * otherwise the shorter list sorts first, so [1, 2] comes before [1, 2, 0].
 */
package tomato;

import java.util.ArrayList;
import java.util.Collection;

public class ComparableArrayList<T>
    extends ArrayList<T>
    implements Comparable<ComparableArrayList<T>>
{
    public ComparableArrayList()
    {
        super();
    }

    public ComparableArrayList(Collection c)
    {
        super(c);
    }

    public ComparableArrayList(int initialCapacity)
    {
        super(initialCapacity);
    }

    public int compareTo(ComparableArrayList<T> other)
    {
        return Algorithms.compareCollections(this, other);
    }
}
