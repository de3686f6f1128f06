/*
 * Writes an LR parsing table and its grammar as one XHTML page through an XMLStack, doing all the
 * work in the constructor. The constructor emits the XML declaration and doctype and opens html;
 * head then adds a title, a script and a style sheet, and body adds the parsing table followed by
 * the grammar's productions. The table has one row per state, with one action cell per terminal
 * and one goto cell per nonterminal other than the super symbol. Reduce cells call the script on
 * hover to highlight the production row whose id is "r" plus the rule number.
 */
package tomato;

import java.io.Writer;
import java.util.Iterator;

class LRTableToXHTML {

	private XMLStack xs;

	/**
	 * Elements are opened and closed in strict nesting order; the last pop closes html and flush
	 * pushes buffered output to w, which is never closed here.
	 */
	LRTableToXHTML(LRTable lrt, Writer w) {
		xs = new XMLStack(w, true);
		xs.text("""
			<?xml version="1.0" encoding="UTF-8"?>
			<!DOCTYPE html PUBLIC "-//W3C//DTD XHTML 1.1//EN"
			"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd">
			""");
		xs.push("html").attr("xmlns", "http://www.w3.org/1999/xhtml")
			.attr("xml:lang", "en");
		head();
		body(lrt);
		xs.pop();
		xs.flush();
	}

	private void head() {
		xs.push("head");
			xs.push("title").text("Tomita parsing table").pop();
			xs.push("script").attr("type", "text/javascript");
				xs.text(javascript);
			xs.pop();
			xs.push("style").attr("type", "text/css");
				xs.text(style);
			xs.pop();
		xs.pop();
	}

	private void body(LRTable lrt) {
		xs.push("body");
		table(lrt);
		// An empty div holding a br separates the parsing table from the grammar table.
		xs.push("div").push("br").pop().pop();
		grammar(lrt.grammar());
		xs.pop();
	}

	private void grammar(Grammar gram) {
		xs.push("table");
			xs.push("caption").text("Grammar").pop();
			for (int i = 0; i < gram.numProductions(); i++) {
				Production p = gram.production(i);
				xs.push("tr");
					// The id "r<id>" is what the reduce cells' hilite calls refer to, so both
					// formats must stay in step.
					xs.push("td").attr("id", "r" + Integer.toString(p.id()));
						xs.text(Integer.toString(p.id()));
						xs.text(": ");
						xs.text(p.lhs().string());
						xs.text(" -&gt;");
						// Each symbol is appended after a space, so an epsilon production renders
						// as "n: A -&gt;" with nothing after the arrow.
						for (Iterator it = p.rhs().listIterator(); it.hasNext();) {
							Symbol s = (Symbol)it.next();
							xs.text(" " + humanReadableString(s));
						}
					// Closes the td and then the tr, matching the two pushes above.
					xs.pop(2);
			}
		xs.pop();
	}
	
	private void table(LRTable lrt) {
		int numTerminals = lrt.grammar().numTerminals();
		int numNonTerminals = lrt.grammar().numNonTerminals();
		xs.push("table")
			.attr("border", "1").attr("rules", "all");
			xs.push("caption").text("Parsing table").pop();
			xs.push("colgroup");
				xs.push("col").pop();
				xs.push("col").attr("span", numTerminals)
					.attr("width", "60").pop();
				// The super symbol gets no column, since the header and body loops both skip it,
				// hence numNonTerminals - 1 goto columns.
				xs.push("col").attr("span", numNonTerminals - 1)
					.attr("width", "30").pop();
			xs.pop();
			xs.push("tr");
				xs.push("th").pop();
				xs.push("th").attr("colspan", numTerminals)
					.text("Actions").pop();
				xs.push("th").attr("colspan", numNonTerminals - 1)
					.text("Gotos").pop();
			xs.pop();
			// Header row of symbol names; class "first" gives it the heavy bottom border from the
			// style sheet.
			xs.push("tr").attr("class", "first");
				xs.push("td").attr("align", "right")
					.text("State").pop();
				for (Iterator it = lrt.grammar().terminals(); it.hasNext();) {
					Terminal t = (Terminal)it.next();
					// Character terminals are shown quoted, e.g. 'a', through humanReadableString.
					xs.push("td").text(humanReadableString(t)).pop();
				}
				for (Iterator it = lrt.grammar().nonTerminals(); it.hasNext();) {
					NonTerminal t = (NonTerminal)it.next();
					if (t != lrt.grammar().superSymbol())
						xs.push("td").text(t.string()).pop();
				}
			xs.pop();
			for (int i = 0; i < lrt.numStates(); i++) {
				xs.push("tr");
					// Class "part" draws the heavy right border between the state number and the
					// actions.
					xs.push("td").attr("class", "part")
						.attr("align", "right")
						.text(Integer.toString(i)).pop();
					for (Iterator it = lrt.grammar().terminals();
					     it.hasNext();)
					{
						Terminal t = (Terminal)it.next();
						IntList il = lrt.actions(i, t);
						xs.push("td");
						// Action codes are packed: ACTION_ACCEPT means accept, otherwise the low
						// bit picks reduce (0) or shift (1) and n >> 1 is the rule or state, e.g.
						// 7 is "sh3" and 6 is "re3".
						String text = "";
						int entries = 0;
						String cssclasses = "";
						// Walks every action for this state and terminal; entries counts them and
						// text joins them with commas, e.g. codes 7 then 4 give "sh3, re2".
						while (il.isValid()) {
							int n = il.intValue();
							String num =
								Integer.toString(n >> 1);
							if (entries > 0) text += ", ";
							if (n == LRTable.ACTION_ACCEPT) {
								// Accept replaces the text built so far instead of appending to
								// it.
								text = "acc";
								cssclasses =
									"accept";
							}
							else {
								if ((n & 1) == 0) {
									// Hover handlers are set only when a reduce is the first
									// entry; both events call hilite, which toggles the highlight,
									// so leaving the cell undoes entering it.
									if (entries == 0) {
					xs.attr("onmouseover",
					"hilite('r" + num + "')");
					xs.attr("onmouseout",
					"hilite('r" + num + "')");
									}
									text += "re" + num;
								}
								else
									text += "sh" + num;
							}
							il = il.next();
							entries++;
						}
						// More than one action marks a conflict, and this replaces any accept
						// class.
						if (entries > 1)
							cssclasses = "conflict";
						// The last terminal column also gets "part", drawing the heavy border
						// between actions and gotos.
						if (!it.hasNext())
							cssclasses += " part";
						if (cssclasses != "")
							xs.attr("class",
							    cssclasses.trim());
						// An empty cell gets a non-breaking space so it is not left without
						// content.
						if (text == "") text = "&nbsp;";
						xs.text(text);
						xs.pop();
					}
					for (Iterator it = lrt.grammar()
					     .nonTerminals();
					     it.hasNext();)
					{
						NonTerminal nt =
							(NonTerminal)it.next();
						if (nt ==
						    lrt.grammar().superSymbol())
							continue;
						int gt = lrt.gotoState(i, nt);
						xs.push("td");
						// gotoState returns -1 where there is no goto, and such cells are left
						// blank.
						if (gt != -1)
	                                         xs.text(Integer.toString(gt));
						else xs.text("&nbsp;");
						xs.pop();
					}
				xs.pop();
			}
		xs.pop();
	}
	
	/**
	 * Names of the form "__CHAR_<n>" hold a character code; they are shown as the quoted
	 * character, e.g. "__CHAR_97" becomes 'a', with '&' and '<' written as entities. A suffix
	 * that is not a number throws NumberFormatException.
	 */
	static String humanReadableString(Symbol t) {
		String s = t.string();
		if (s.startsWith("__CHAR_")) {
			StringBuilder sb = new StringBuilder(4);
			sb.append("\'");
			// Character.toChars throws IllegalArgumentException for a code that is not a valid
			// code point; supplementary code points yield two chars.
			sb.append(Character.toChars(
				Integer.parseInt(s.substring("__CHAR_".length()))));
			sb.append("\'");
			s = sb.toString().replace("&", "&amp;").replace("<", "&lt;");
		}
		return s;
	}
	
	/**
	 * accept and conflict colour action cells, while tr.first and td.part draw the heavy borders
	 * around the header row, state column and action block.
	 */
	private static final String style =
		  ".accept {"
		+ " background-color: #00ff00;"
		+ "}"
		+ ".conflict {"
		+ " background-color: #ff0000;"
		+ "}"
		+ "table caption {"
		+ " font-size: 16pt;"
		+ "}"
		+ "th {"
		+ " background-color: #bfbfbf;"
		+ "}"
		+ "tr.first {"
		+ " border-bottom-style: solid;"
		+ " border-bottom-width: medium;"
		+ " background-color: #dfdfdf;"
		+ "}"
		+ "td.part {"
		+ " border-right-style: solid;"
		+ " border-right-width: medium;"
		+ "}";

	/**
	 * hilite flips one shared flag on every call, so alternate calls set and clear the yellow
	 * background of the element with the given id.
	 */
	private static final String javascript =
		"var t = false;"
		+ "function hilite(id) {"
		+ "if(t == true)"
		+ "document.getElementById(id).bgColor = \"\";"
		+ "else document.getElementById(id).bgColor = \"#ffff00\";"
		+ "t = !t; }";

}
