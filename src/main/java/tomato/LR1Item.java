/*
 * An LR(0) item plus one look-ahead terminal. Advancing keeps the look-ahead, and ordering uses it
 * after production and dot, so items differing only in look-ahead are distinct.
 */
package tomato;

public class LR1Item extends LR0Item {
  Terminal _lookahead;

  public LR1Item(Production p, Terminal lookahead) {
    super(p);
    _lookahead = lookahead;
  }

  public LR1Item(Production p, int dot, Terminal lookahead) {
    super(p, dot);
    _lookahead = lookahead;
  }

  public Terminal getLookAhead() {
    return _lookahead;
  }

  public LR0Item advance() {
    return new LR1Item(production(), 
                       (dotPosition()+1), 
                       _lookahead);
  }

  public int compareTo(Object obj) {
    int sgn = super.compareTo(obj);
    if (sgn == 0)
      sgn = _lookahead.compareTo(((LR1Item)obj).getLookAhead());

    return sgn;
  }

  public String toString() {
    return super.toString() + ":" + _lookahead;
  }
}
