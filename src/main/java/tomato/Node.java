package tomato;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

public class Node {
	private Object object;
	private Node firstChild;
	private Node lastChild;
	private Node nextSibling;

	public Node() {
	}

	public Node(Object o) {
		object = o;
	}

	public Object getObject() {
		return object;
	}
	
	public void setObject(Object newObject) {
		object = newObject;
	}

	/**
	 * Constant time; u's nextSibling is overwritten, so u must not already be linked into another
	 * child list.
	 */
	public void prependChild(Node u) {
		u.nextSibling = firstChild;
		firstChild = u;
	}

	public Node firstChild() {
		return firstChild;
	}

	public Node nextSibling() {
		return nextSibling;
	}

	public Iterator iterator() {
		return new Iterator() {
			private Node u = firstChild;

			public boolean hasNext() {
				return u != null;
			}

			public Object next() {
				Node v = u;
				u = u.nextSibling;
				return v;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public String toDot() {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		out.println("digraph tree {");
		out.println("node [shape=plaintext]");
		out.println("edge [arrowhead=none]");
		// Both passes number nodes in the same pre-order from 0, so edge ids match node ids; e.g.
		// a root with two leaf children gets 0, 1, 2 and edges 0 -> 1 and 0 -> 2.
		dotNodes(out, 0);
		dotEdges(out, 0);
		out.println("}");
		out.flush();
		return sw.toString();
	}

	/**
	 * Returns the next unused id after this subtree, so siblings continue the numbering.
	 */
	private int dotNodes(PrintWriter dot, int id) {
		dot.print(id++);
		if (object != null)
			dot.print(" [label=\"" + object + "\"]");
		dot.println();
		for (Node c = firstChild; c != null; c = c.nextSibling) {
			id = c.dotNodes(dot, id);
		}
		return id;
	}

	private int dotEdges(PrintWriter dot, int id) {
		int parentId = id++;
		for (Node c = firstChild; c != null; c = c.nextSibling) {
			dot.println(parentId + " -> " + id);
			id = c.dotEdges(dot, id);
		}
		return id;
	}

	public String toTreg() {
		return toTreg(true);
	}

	public String toTreg(boolean doIndent) {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		tregNode(out, doIndent, 0);
		out.flush();
		return sw.toString();
	}

	/**
	 * Indented output puts each node on its own line, two spaces per level; otherwise a root "a"
	 * with one child "b" prints ("a" ("b" )).
	 */
	private void tregNode(PrintWriter out, boolean doIndent, int indent) {
		if (doIndent) {
			for (int i = 0; i < indent; i++)
				out.print("  ");
			out.println("(\"" + getString(object) + "\"");
		} else {
			out.print("(\"" + getString(object) + "\" ");
		}
		for (Node c = firstChild; c != null; c = c.nextSibling)
			c.tregNode(out, doIndent, indent + 1);
		if (doIndent) {
			for (int i = 0; i < indent; i++)
				out.print("  ");
			out.println(")");
		} else {
			out.print(")");
		}
	}

	private String getString(Object obj) {
		if (obj == null)
			return "null";
		String s = obj.toString();
		if (s.startsWith("__CHAR_")) {
			try {
				s = s.substring("__CHAR_".length());
				// Unlike humanReadableString, the character is not quoted, and the cast to char
				// keeps only the low 16 bits of the code.
				return String
					.valueOf((char) Integer.parseInt(s));
			} catch (Exception ex) {
				// not a number: fall through with the stripped name
			}
		}
		return s;
	}

}
