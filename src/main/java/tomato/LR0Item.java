/*
 * An LR(0) item: a production plus a dot counting the right-hand symbols already matched.
 * Advancing returns a new item and leaves this one unchanged.
 */
package tomato;

import java.util.Iterator;

public class LR0Item implements Comparable {
    private Production p;
    private int dot;
    
    
    public LR0Item(Production p) {
      this.p = p;
    }
    
    
    protected LR0Item(Production p, int dot) {
      this.p = p;
      this.dot = dot;
    }
    
    
    public Production production() {
        return p;
    }
    
    
    public boolean isCompleted() {
      return dot >= p.rhs().size();
    }
    
    
    /**
     * Call only when not completed; gives the symbol right after the dot.
     */
    public Symbol lookingAt() {
      return (Symbol) p.rhs().get(dot);
    }
    
    
    public int dotPosition() {
      return dot;
    }
    
    
    public LR0Item advance() {
      return new LR0Item(p, dot+1);
    }

    
    /**
     * Orders by production id, then by dot, so two items in an ordered set are equal exactly when
     * both match.
     */
    public int compareTo(Object o) {
      LR0Item other = (LR0Item) o;
      int sgn;
      
      sgn = p.id() - other.p.id();
      if (sgn == 0) sgn = dot - other.dotPosition();
      
      return sgn;
    }

    
    /**
     * E.g. A -> B C with dot 1 prints [ A -> B * C ]; a completed item puts the star last.
     */
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("[ ").append(p.lhs()).append(" -> ");
      int i = 0;
      for (Iterator it = p.rhs().iterator(); it.hasNext(); ) {
        Symbol s = (Symbol) it.next();
        if (i++ == dot) {
          sb.append("* ");
        }
        sb.append(s).append(" ");
      }
      if (dot == p.rhs().size()) {
        sb.append("* ");
      }
      sb.append("]");
      return sb.toString();
    }
}
