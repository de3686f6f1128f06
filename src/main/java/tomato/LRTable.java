package tomato;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.Serializable;

/**
  *  An LRTable maps from the cross product {StateID} x {Symbol} onto
  *  an IntList. The interpretation of an int on this list depends on the
  *  symbol type:
  *  <ul>
  *  <li> For a terminal symbol (that is, the input to a shift action),
  *       the lower bit indicates whether it is a reduce (0) or shift
  *       (1) table entry.  The reduce actions have as target a
  *       production ID, whereas the shift actions have as target the
  *       destination LR state.
  *  <li> For non-terminal symbols (input to a subsequent goto lookup),
  *        the int is the destination LR state.
  *  </ul>
  */
public class LRTable implements Serializable {
    /** A special value to signal the accept action; not touching the
        bit reserved for the shift/reduce distinction */
    public static final int ACTION_ACCEPT = Integer.MAX_VALUE;

    private Grammar gr;
    private int     ss;

    // first dimension of table is the state id
    // second dimension is the input symbol code of the LR action
    private IntList tb[][];
    private boolean hasConflicts;

    public LRTable(Grammar gr, int ss, IntList[][] tb, boolean hasConflicts) {
        this.gr = gr;
        this.ss = ss;
        this.tb = tb;
        this.hasConflicts = hasConflicts;
    }

    /** Returns the grammar for which this LRTable instance was built. */
    public Grammar grammar() { return gr; }

    /** Returns the number of states of this LRTable. */
    public int numStates() { return tb.length; }

    /** Returns the id of the starting state. */
    public int startState() { return ss; }

    /** Returns <code>true</code> if at least one conflict was
     *      detected during the construction of the associated table.
     */
    public boolean hasConflicts() { return hasConflicts; }

    /**
      *  Returns the action list corresponding to the (state, symbol)
      *  pair.  The action code consists of:
      *  <ul>
      *  <li> the lowest bit indicates the action: reduce=0, shift=1;
      *  <li> if it is a reduce action, then the upper bits are the
      *        production id; if it is a shift action, then the upper bits
      *        represent the state where to go next.
      */
    public IntList actions( int state, Terminal t ) {
        return actions(state, t.code());
    }

    /**
      *  Returns the action list corresponding to the (state, symbol)
      *  pair.  The action code consists of:
      *  <ul>
      *  <li> the lowest bit indicates the action: reduce=0, shift=1;
      *  <li> if it is a reduce action, then the upper bits are the
      *        production id; if it is a shift action, then the upper bits
      *        represent the state where to go next.
      *   <li> if the action represents an <i>accept</i> action, then the
      *        return value is a special value (ACTION_ACCEPT).
      *
      *    <li> if there is no such action, an invalid link (that is,
      *         endOfList) is returned.
      */
    public IntList actions( int state, int code ) {
        // Both indexes are unchecked: state must be below numStates() and code below the grammar's
        // symbol count. An absent entry is INVALID_LINK, never null, because the builder fills
        // every cell.
        return tb[state][code];
    }

    /**
      *  Returns the target state for the pair (state, symbol).
      */
    public int gotoState(int fromState, NonTerminal s) {
        return gotoState(fromState, s.code());
    }

    /**
      *  Returns the target state for the pair (state, symbol code),
      *  or -1 if there is none.
      */
    public int gotoState(int fromState, int symbol) {
        // Goto cells hold the bare target state without the shift/reduce bit, and the builder
        // allows at most one entry per cell.
        IntList entry = tb[fromState][symbol];
        if (entry.isValid()) {
            return entry.intValue();
        }
        return -1;
    }

    /**
      *  Creates a new LRTable for a grammar read from a Reader.  All
      *  exceptions are propagated.
      *  @param grammarReader a Reader for the grammar specification
      */
    public static LRTable newInstance(Reader grammarReader)
         throws java.lang.ClassNotFoundException,
                java.lang.InstantiationException,
                java.lang.IllegalAccessException,
                java.io.IOException {
        GrammarBuilder gb = new GrammarBuilder(grammarReader);
        Grammar g = gb.buildGrammar();
        return LRTableBuilder.newInstance(g).buildLRTable();
    }

    /**
      * Creates a new instance of LRTable from a stored version read
      * from an InputStream.
      *
      * @param is an InputStream to get the stored LRTable object from.
      */
    public static LRTable load( InputStream is )
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        ObjectInputStream ois = new ObjectInputStream(is);
        try {
            // The stream is closed in every case, including when reading or the cast fails, and
            // closing it also closes the given InputStream.
            return (LRTable) ois.readObject();
        } finally {
            ois.close();
        }
    }
}
