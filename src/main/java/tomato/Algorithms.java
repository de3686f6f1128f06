package tomato;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
   Various algorithms used to implement the tomato toolkit.
*/
public class Algorithms
{
    /**
       Add a value to an set under some key.  The key maps to a sorted
       set of all the values.

       @param map    a map of keys to sets of values
       @param key    the key
       @param value  the value to associate with the key
    */
    public static boolean mapOneToManyInSet(Map map, Object key, Object value)
    {
        // New keys get a ComparableTreeSet, so values must be mutually comparable.
        Set s = (Set)map.get(key);
        if (s==null)
        {
            s = new ComparableTreeSet();
            map.put(key, s);
        }
        return s.add(value);
    }

    /**
       Add a value to an list under some key.  The key maps to a
       linked-list of all the values.

       @param map    a map of keys to lists of values
       @param key    the key
       @param value  the value to associate with the key
    */
    public static boolean mapOneToManyInList(Map map, Object key, Object value)
    {
        List list = (List)map.get(key);
        if (list==null)
        {
            list = new LinkedList();
            map.put(key, list);
        }
        return list.add(value);
    }

    /**
       Binary search on an array.  We make no assumptions of what's
       in the elements.  They are compared using value.compareTo(elem).
    */
    public static int binarySearch(Object[] oa, int low, int high, Comparable value)
    {
        while (low <= high)
        {
            // For example, low 0 and high 9 give mid 4.
            int mid = (low + high) / 2;
            Object o = oa[mid];
            int sgn = value.compareTo(o); // sign-compare
            if (sgn == 0)
            {
                return mid;
            }
            else if (sgn < 0)
            {
                high = mid - 1;
            }
            else
            {
                low = mid + 1;
            }
        }
        // Returns -1, not an insertion point, when the value is absent.
        return -1;
    }

    /**
       @return a new set containing only the values which are in both parameter sets.
    */
    public static Set intersection(Set s1, Set s2)
    {
        // Copies the smaller set and retains against the larger, so copy cost follows the smaller
        // size; the result is a TreeSet either way.
        if (s1.size() < s2.size())
        {
            return intersectionImpl(s1,s2);
        }
        else
        {
            return intersectionImpl(s2,s1);
        }
    }

    private static Set intersectionImpl(Set s1, Set s2)
    {
        Set s = new TreeSet(s1);
        s.retainAll(s2);
        return s;
    }

    /**
       Compare ordered collections.
    */
    public static int compareCollections(Collection c1, Collection c2)
    {
        Iterator it1 = c1.iterator();
        Iterator it2 = c2.iterator();
        while (it1.hasNext() && it2.hasNext())
        {
            Comparable value = (Comparable)it1.next();
            int sgn = value.compareTo(it2.next()); // sign-compare
            if (sgn != 0)
            {
                return sgn;
            }
        }
        return c1.size() - c2.size();
    }

    /**
     * Orders by size before contents, so its order differs from compareCollections; both give 0
     * for the same cases.
     */
    public static int compareCollectionsFast(Collection c1, Collection c2)
    {
        int sgn = c1.size() - c2.size();
        if (sgn != 0)
        {
            return sgn;
        }
        Iterator it1 = c1.iterator();
        Iterator it2 = c2.iterator();
        while (it1.hasNext())
        {
            Comparable value = (Comparable)it1.next();
            sgn = value.compareTo(it2.next()); // sign-compare
            if (sgn!=0)
            {
                return sgn;
            }
        }
        return 0;
    }
}
