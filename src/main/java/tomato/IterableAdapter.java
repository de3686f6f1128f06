/*
 * Lets one iterator serve a for-each loop; it returns that same iterator each time.
 */
package tomato;

import java.util.Iterator;

public class IterableAdapter<T> implements Iterable<T> {
    Iterator<T> _it;
    public IterableAdapter(Iterator<T> it) {
        _it = it;
    }
    public Iterator<T> iterator() {
        return _it;
    }
}
