/*
 * A grammar rule with an id, a left-hand nonterminal and a read-only right-hand list of symbols,
 * plus an optional handler that builds the value produced on reduction. Productions order by left
 * side and then by right side, and reduce yields null when no handler is set.
 */
package tomato;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Production implements Comparable, Serializable {

	private int id;
	private NonTerminal lhs;
	private List rhs;
	private ReduceHandler reduceHandler;

	public Production(int id, NonTerminal lhs, List rhs) {
		this.id = id;
		this.lhs = lhs;
		// This is a view, so later changes to the caller's list still show through.
		this.rhs = Collections.unmodifiableList(rhs);
	}

	public int id() {
		return id;
	}

	public NonTerminal lhs() {
		return lhs;
	}

	public List rhs() {
		return rhs;
	}

	public boolean isEpsilon() {
		return rhs.isEmpty();
	}

	public boolean hasTerminal() {
		for (Iterator iter = rhs.iterator(); iter.hasNext();) {
			Symbol s = (Symbol) iter.next();
			if (s.isTerminal())
				return true;
		}
		return false;
	}

	public String toString() {
		return lhs + " -> " + rhs;
	}

	public int compareTo(Object o) {
		Production other = (Production) o;
		int sgn;
		if ((sgn = lhs.compareTo(other.lhs())) == 0)
			sgn = Algorithms.compareCollections(rhs(), other.rhs());
		return sgn;
	}

	public void setReduceHandler(ReduceHandler reduceHandler) {
		this.reduceHandler = reduceHandler;
	}

	public ReduceHandler getReduceHandler() {
		return reduceHandler;
	}

	/**
	 * args holds one value per right-hand symbol, in order.
	 */
	public Object reduce(Object[] args) {
		if (reduceHandler != null)
			return reduceHandler.execute(args);
		else
			return null;
	}

}
