package tomato;

import java.io.Serializable;

/**
 * The base class for grammar symbols. code() is their identity for ordering and table lookup.
 */
public abstract class Symbol implements Comparable, Serializable {
	private int c;
	private String s;

	protected Symbol(String s, int code) {
		this.s = s;
		c = code;
	}

	public abstract boolean isTerminal();

	public Terminal asTerminal() {
		return null;
	}

	public NonTerminal asNonTerminal() {
		return null;
	}

	public int code() {
		return c;
	}

	public String string() {
		return s;
	}

	public String toString() {
		return s;
	}

	// Comparing by code() requires that symbols which are not equal have
	// distinct codes.

	public int compareTo(Object o) {
		Symbol other = (Symbol) o;
		// The subtraction can overflow when codes are far apart in sign.
		return code() - other.code();
	}

}
