package tomato;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A Packed Shared Node (PSN)
public final class PackedNode implements Comparable<PackedNode> {
	private Object label;
	private List<List<PackedNode>> _childrenSet = new LinkedList<>();
	/**
	 * Shared by all instances, so ids follow creation order across every forest.
	 */
	private static int ID;
	public final int id = ID++;

	PackedNode(Object label) {
		this.label = label;
	}

	void packChildren(List<PackedNode> children) {
		_childrenSet.add(children);
	}

	public Iterable<List<PackedNode>> getPackedChildren() {
		return Collections.unmodifiableCollection(_childrenSet);
	}

	public Object getLabel() {
		return label;
	}

	public int compareTo(PackedNode that) {
		return this.id - that.id;
	}

	public String toString() {
		return label.toString();
	}

	public String toDot() {
		StringWriter sw = new StringWriter();
		toDot(new PrintWriter(sw));
		return sw.toString();
	}

	public void toDot(PrintWriter out) {
		out.println("digraph g {");
		List<String> leaves = new LinkedList<>();
		toDotRankLeaves(leaves, new HashSet<PackedNode>());
		out.println("compound=true;");
		out.print("{ rank = same; ");
		for (String s : leaves)
			out.print(s + "; ");
		out.println("}");
		String prevLeaf = null;
		for (String s : leaves) {
			if (prevLeaf != null)
				out.println(prevLeaf + " -> " + s + " [color=blue]");
			prevLeaf = s;
		}
		toDot(out, new HashSet());
		out.println("}");
		out.flush();
	}

	private void toDotRankLeaves(List<String> leaves,
			Set<PackedNode> processed) {
		// processed keeps shared nodes from being visited twice, so each leaf is listed once even
		// when reachable along several paths.
		if (!processed.add(this))
			return;
		if (_childrenSet.isEmpty()) {
			leaves.add("v" + this.hashCode());
		} else if (_childrenSet.size() == 1 && _childrenSet.get(0).isEmpty()) {
			leaves.add("v" + this.hashCode() + "_eps");
		} else {
			for (List<PackedNode> ls : _childrenSet)
				for (PackedNode n : ls)
					n.toDotRankLeaves(leaves, processed);
		}
	}

	private void toDot(PrintWriter out, Set<PackedNode> processed) {
		if (!processed.add(this))
			return;
		int id = this.hashCode();
		out.println("v" + id + " [label=\"" + label + "\"];");
		// Several alternatives each get a point inside a cluster; the edge to point 0 with lhead
		// is clipped at the cluster border, so one arrow stands for the whole choice.
		if (_childrenSet.size() > 1) {
			out.println("subgraph cluster" + id + " {");
			for (int i = 0; i < _childrenSet.size(); i++)
				out.println("  v" + id + "_" + i + " [shape=point];");
			out.println("}");
			out.println("v"
					+ id
					+ " -> v"
					+ id
					+ "_"
					+ 0
					+ "[lhead=cluster"
					+ id
					+ "];");
			int i = 0;
			for (List<PackedNode> ls : _childrenSet) {
				String from = "v" + id + "_" + (i++);
				for (PackedNode child : ls) {
					String to = "v" + child.hashCode();
					out.println(from + " -> " + to);
					child.toDot(out, processed);
				}
			}
		} else if (_childrenSet.size() == 1) {
			String from = "v" + id;
			if (_childrenSet.get(0).isEmpty()) {
				String to = from + "_eps";
				out.println(from + " -> " + to);
				out.println(to + " [label=\"{eps}\"];");
			} else {
				for (PackedNode child : _childrenSet.get(0)) {
					String to = "v" + child.hashCode();
					out.println(from + " -> " + to);
					child.toDot(out, processed);
				}
			}
		}
	}

	public int countTrees() {
		return countTrees(new HashMap());
	}

	/**
	 * Sums over alternatives the product of the children's counts; e.g. alternatives [a, b] and
	 * [c], where a has 2 trees and b and c have 1, give 2*1 + 1 = 3. Counts are int and wrap on
	 * overflow.
	 */
	private int countTrees(Map<PackedNode, Integer> counts) {
		Integer thisCount = counts.get(this);
		if (thisCount == null) {
			// This is a leaf
			if (_childrenSet.isEmpty()
					|| (_childrenSet.size() == 1 && _childrenSet.get(0)
							.isEmpty())) {
				thisCount = 1;
			} else {
				int sum = 0;
				for (List<PackedNode> cs : _childrenSet) {
					int product = 1;
					for (PackedNode c : cs)
						product *= c.countTrees(counts);
					sum += product;
				}
				thisCount = sum;
			}
			counts.put(this, thisCount);
		}
		return thisCount;
	}
}
