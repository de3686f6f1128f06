/*
 * Grammar symbol marked as terminal; asTerminal returns itself, not null.
 */
package tomato;

public class Terminal extends Symbol {
	public Terminal(String s, int c) {
		super(s, c);
	}

	public boolean isTerminal() {
		return true;
	}

	public Terminal asTerminal() {
		return this;
	}
}
