/*
 * Singly linked list of ints in which each node may carry an object. A list ends at the shared
 * INVALID_LINK sentinel, whose null next makes isValid false. The search, printing and ordering
 * walks all stop at that sentinel.
 */
package tomato;

import java.io.Serializable;

public final class IntList implements Serializable, Comparable<IntList> {
  /**
   * The only node built with a null next; the constructors without a next argument end lists here.
   */
  public static final IntList INVALID_LINK = new IntList();

  private int i;
  private IntList next;
  private Object o;

  private IntList() {
  }

  public IntList(int iValue, IntList nextValue) {
    i = iValue;
    next = nextValue;
  }

  public IntList(int iValue) {
    i = iValue;
    next = INVALID_LINK;
  }

  public IntList(int iValue, Object oValue, IntList nextValue) {
    i = iValue;
    o = oValue;
    next = nextValue;
  }

  public IntList(int iValue, Object oValue) {
    i = iValue;
    o = oValue;
    next = INVALID_LINK;
  }

  public boolean isValid() {
    return (next != null);
  }

  public int intValue() {
    return i;
  }

  public void setIntValue(int newValue) {
    i = newValue;
  }

  public Object getObject() {
    return o;
  }

  public void setObject(Object o) {
    this.o = o;
  }

  public IntList next() {
    return next;
  }
  
  /**
   * Returns the first node holding q, or the sentinel when q is absent, so callers test isValid on
   * the result; it recurses once per node.
   */
  public IntList find(int q) {
    if (!isValid() || i == q) {
      return this;      	//duplicates ok 
    } else {
        return next.find(q);
    }
  }
  
  /**
   * Matches by identity, not by equals.
   */
  public IntList find(Object q) {
    if (!isValid() || o == q)
      return this;
    else
      return next.find(q);
  }

  public IntList newHead(int iValue) {
    return new IntList(iValue, this);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    IntList link;

    sb.append("[");
    for (link = this; link.isValid(); link = link.next()) {
      if (link != this) {
        sb.append(", ");
      }
      sb.append(link.intValue());
    }
    sb.append("]");
    return sb.toString();
  }

    /**
     * Lexicographic on the int values, with a proper prefix sorting first: comparing [1, 2] with
     * [1, 2, 3] ends with left invalid and right valid, giving -1.
     */
    public int compareTo(IntList that) {
      IntList left, right;
      
      for (left = this, right = that;
           left.isValid() && right.isValid();
           left = left.next, right = right.next) { 
        
        int s = Integer.compare(left.i, right.i);
        if (s != 0) return s;
      }

      if (!left.isValid()) {
        if (!right.isValid()) return 0;
        else return -1;
      } else
        return 1;
    }

}
