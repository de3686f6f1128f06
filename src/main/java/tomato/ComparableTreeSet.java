/*
 * TreeSet comparable to another ComparableTreeSet by its sorted elements in order, then by size;
 * comparing with any other type throws ClassCastException.
 */
package tomato;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class ComparableTreeSet
    extends TreeSet
    implements Comparable
{
    public ComparableTreeSet()
    {
        super();
    }

    public ComparableTreeSet(Collection c)
    {
        super(c);
    }

    public ComparableTreeSet(SortedSet s)
    {
        super(s);
    }

    public int compareTo(Object o)
    {
        ComparableTreeSet other = (ComparableTreeSet)o;
        return Algorithms.compareCollections(this, other);
    }
}
