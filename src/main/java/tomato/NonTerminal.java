/*
 * Grammar symbol marked as nonterminal; asNonTerminal returns itself, not null.
 */
package tomato;

public class NonTerminal extends Symbol {
	public NonTerminal(String s, int c) {
		super(s, c);
	}

	public boolean isTerminal() {
		return false;
	}

	public NonTerminal asNonTerminal() {
		return this;
	}
}
