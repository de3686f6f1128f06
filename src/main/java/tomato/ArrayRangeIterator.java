/*
 * Read-only iterator over the half-open slice [fromIn, toEx) of an array; remove is unsupported.
 */
package tomato;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayRangeIterator<T>
    implements Iterator<T>
{
    private T[] arr;
    private int pos;
    private int end;

    public ArrayRangeIterator(T[] array)
    {
        this.arr = array;
        this.pos = 0;
        this.end = arr.length;
    }

    public ArrayRangeIterator(T[] array, int fromIn, int toEx)
    {
        // fromIn equal to the array length is allowed and gives an empty range; fromIn greater
        // than toEx is not rejected either, and hasNext is then false at once.
        if (fromIn < 0 || fromIn > array.length)
        {
            throw new ArrayIndexOutOfBoundsException(fromIn);
        }
        if (toEx < 0 || toEx > array.length)
        {
            throw new ArrayIndexOutOfBoundsException(toEx);
        }
        this.arr = array;
        this.pos = fromIn;
        this.end = toEx;
    }

    public boolean hasNext()
    {
        return pos < end;
    }

    public T next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        // For example, (a, 1, 3) yields a[1] and then a[2].
        return arr[pos++];
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
