/*
 * Serialises an LR table as an XML document through an XMLStack, entirely within the constructor.
 * The root lr-table element carries the state count, start state and conflict flag, and three
 * sections follow in order: the grammar with its symbols and productions, the actions per state
 * and terminal, and the gotos per state and nonterminal. The dump methods read the lrt, g and xs
 * fields, so they depend on the constructor assigning those first.
 */
package tomato;

import java.io.Writer;
import java.util.Iterator;

class LRTableToXML {

	LRTable lrt;
	XMLStack xs;
	Grammar g;

	LRTableToXML(LRTable lrt, Writer w) {
		this.lrt = lrt;
		g = lrt.grammar();
		xs = new XMLStack(w, true);
		xs.push("lr-table")
			.attr("num-states", lrt.numStates())
			.attr("start-state", lrt.startState())
			.attr("has-conflicts", lrt.hasConflicts());
		dumpGrammar();
		dumpActions();
		dumpGotos();
		xs.pop();
		xs.flush();
	}

	void dumpGrammar() {
		xs.push("grammar")
			.attr("is-epsilon-free", g.isEpsilonFree());
			xs.push("symbols");
				for (Iterator ntIt = g.nonTerminals();
				     ntIt.hasNext(); ) {
					NonTerminal nt
						= (NonTerminal)ntIt.next();
					xs.push("non-terminal");
					// Every symbol records its string and code; nonterminals add first and follow
					// sets as toString text, and flags are written only when true.
					symbolAttributes(nt);
					if (nt == g.superSymbol())
						xs.attr("super-symbol", "true");
					if (g.derivesEpsilon(nt))
						xs.attr("derives-epsilon", "true");
					xs.push("first")
						.text(g.first(nt)
							.toString())
						.pop();
					xs.push("follow")
						.text(g.follow(nt)
							.toString())
						.pop();
					xs.pop();
				}
				for (Iterator tIt = g.terminals();
				     tIt.hasNext(); ) {
					Terminal t = (Terminal)tIt.next();
					xs.push("terminal");
					symbolAttributes(t);
					if (t == g.eofSymbol())
						xs.attr("eof-symbol", "true");
					xs.pop();
				}
			xs.pop();
			xs.push("productions");
				for (int i = 0; i < g.numProductions(); i++) {
					Production p = g.production(i);
					xs.push("production")
						.attr("id", p.id())
						.attr("lhs", p.lhs())
						.attr("rhs", p.rhs());
					xs.pop();
				}
			// Closes productions and then grammar.
			xs.pop(2);
	}
	
	void dumpActions() {
		xs.push("actions");
			for (int i = 0; i < lrt.numStates(); i++) {
				for (Iterator tIt = g.terminals();
				     tIt.hasNext(); ) {
					Terminal t = (Terminal)tIt.next();
					IntList il = lrt.actions(i, t);
					// An action element is written only for a non-empty list; conflicting actions
					// appear as several children of the same action element.
					if (il.isValid()) {
						xs.push("action")
							.attr("in", i)
							.attr("on", t);
						for (; il.isValid(); il = il.next()) {
							int n = il.intValue();
							// Same packed coding as the parser: ACTION_ACCEPT is accept, low bit 0
							// is reduce by rule n >> 1, low bit 1 is shift to state n >> 1.
							if (n ==
							    LRTable.ACTION_ACCEPT)
								xs.push("accept");
							else if ((n & 1) == 0)
								xs.push("reduce")
									.attr("rule", n >> 1);
							else
								xs.push("shift")
									.attr("to", n >> 1);
							xs.pop();
						}
						xs.pop();
					}
				}
			}
		xs.pop();
	}
	
	void dumpGotos() {
		xs.push("gotos");
			for (int i = 0; i < lrt.numStates(); i++)
				for (Iterator ntIt = g.nonTerminals();
				     ntIt.hasNext();) {
					NonTerminal nt
						= (NonTerminal)ntIt.next();
					int gt = lrt.gotoState(i, nt);
					// -1 means no goto; unlike the XHTML view, the super symbol is not skipped
					// here.
					if (gt == -1) continue;
					xs.push("goto")
						.attr("from", i)
						.attr("on", nt)
						.attr("to", gt)
						.pop();
				}
		xs.pop();
	}
	
	void symbolAttributes(Symbol s) {
		xs.attr("string", s.toString())
			.attr("code", s.code());
	}
}
