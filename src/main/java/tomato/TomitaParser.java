/*
 * Runs a generalized LR parse in the Tomita style over an LRTable whose cells can list several
 * actions, keeping all live parser stacks as one graph of StackNode objects and building a shared
 * PackedNode forest. For each input token, parse first drains the Frontier's reduction queue. Each
 * reduction walks every path of the rule's length back through the graph and groups the nodes
 * below by goto state. A result matching one already built at this token is merged into that
 * node's vertex as an extra alternative. Then every pending shift becomes one new stack node per
 * target state, and actions are looked up again for the next token.
 */
package tomato;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class TomitaParser extends Parser {

  /**
   * Left-hand symbol code and right-hand length of each production, cached per production index
   * from the grammar.
   */
  private int[] _lhs;
  private int[] _rhsLength;

  public TomitaParser(LRTable lrt) {
    super(lrt);
    int n = lrt.grammar().numProductions();
    _lhs = new int[n];
    _rhsLength = new int[n];
    for (int i = 0; i < n; i++) {
      _lhs[i] = lrt.grammar().production(i).lhs().code();
      _rhsLength[i] = lrt.grammar().production(i).rhs().size();
    }
  }

  @Override
  public PackedNode parse(Lexer lexer) {
    Frontier front = new Frontier();
    Token currentToken = lexer.current();

    // The start node has no vertex and no predecessors; its actions for the first token seed the
    // frontier.
    addActions(front, new StackNode(_lrTable.startState(), null), currentToken.code());
    // Stack nodes created by reductions at the current token, keyed by StackNode.compareTo; a
    // later reduction that yields an equal node packs its children into that node's vertex instead
    // of queuing actions again.
    Map<StackNode, StackNode> newNodes = new TreeMap<StackNode, StackNode>();

    while (!front.isEmpty()) {
      // Reductions appended while this loop runs, including those of nodes it creates, are handled
      // in the same pass, so all reductions at this token finish before any shift.
      while (!front.red.isEmpty()) {
        NodeActionPair nap = front.red.removeFirst();
        int ruleId = nap.actionArg;
        int lhs = _lhs[ruleId];
        int rhsLength = _rhsLength[ruleId];

        System.err.println("at " + nap.node.state + ", reduce by " + _g.production(ruleId));

        // An empty rule pops nothing: the node itself is the base and the new vertex has no
        // children.
        if (rhsLength == 0) {
          List<StackNode> path = Collections.emptyList();
          Set<StackNode> baseNodes = Collections.singleton(nap.node);
          processBaseNodes(baseNodes, currentToken, lhs, newNodes, path, front);
        }
        else {
          for (List<StackNode> path : pathIterator(nap.node, rhsLength)) {
            // path.get(0) is the deepest node on the path, so its predecessors are the nodes below
            // the rule's first symbol.
            Set<StackNode> baseNodes = path.get(0).predecessors;
            processBaseNodes(baseNodes, currentToken, lhs, newNodes, path, front);
          }
        }
      }

      // Merging only applies within one token position, so the map is reset before shifting.
      newNodes.clear();

      // Shifts win over a pending accept; accept is returned only once no shift is left.
      if (!front.shi.isEmpty()) {
        // One vertex for the shifted token is shared by every new node, whatever state it moves
        // to.
        PackedNode vertex = new PackedNode(currentToken.name());
        lexer.next();
        currentToken = lexer.current();

        Map<Integer, Set<StackNode>> shi = front.shi;
        // Swapped for a fresh map before addActions runs, because addActions queues the next
        // token's shifts into front.shi.
        front.shi = new TreeMap<Integer, Set<StackNode>>();

        for (Map.Entry<Integer, Set<StackNode>> entry : shi.entrySet()) {
          int state = entry.getKey();
          StackNode ns = new StackNode(state, vertex);
          for (StackNode n : entry.getValue())
            ns.predecessors.add(n);
          addActions(front, ns, currentToken.code());
        }
      }
      else if (front.accept != null) {
        return front.accept.node.vertex;
      }
    }

    // if we reach this anomalous point, we return null as a failure signal.
    return null;
  }

  /**
   * Groups base nodes by the state the table reaches from them on the given symbol, e.g. nodes in
   * states 4 and 9 that both go to 12 share one set under key 12.
   */
  private Map<Integer, Set<StackNode>> partition(Iterable<StackNode> baseNodes, int transitionSymbol) {
    Map<Integer, Set<StackNode>> map = new TreeMap<Integer, Set<StackNode>>();
    for (StackNode s : baseNodes) {
      int gt = _lrTable.gotoState(s.state, transitionSymbol);

      Set<StackNode> set = map.get(gt);
      if (set == null) {
        set = new TreeSet<StackNode>();
        map.put(gt, set);
      }

      set.add(s);
    }
    return map;
  }

  /**
   * Queues every action the table lists for the node's state and token, walking the IntList until
   * isValid turns false.
   */
  private void addActions(Frontier front, StackNode sn, int tokenCode) {
    for (IntList actions = _lrTable.actions(sn.state, tokenCode); actions.isValid(); actions = actions.next()) {
      NodeActionPair nap = new NodeActionPair(sn, actions.intValue());
      front.add(nap);
    }
  }

  /**
   * Builds one vertex labelled with the lhs symbol, whose children are the vertices along the
   * path, then one stack node per goto state with the matching base nodes as predecessors. A node
   * equal to one in newNodes (same state, predecessors and vertex label) is not queued; the path
   * instead becomes another packed alternative of the existing vertex.
   */
  private void processBaseNodes(Set<StackNode> baseNodes, Token currentToken, int lhs, Map<StackNode, StackNode> newNodes, List<StackNode> path, Frontier front) {
    PackedNode vertex = new PackedNode(_g.lookupSymbol(lhs));
    List<PackedNode> vpath = vertexPath(path);
    vertex.packChildren(vpath);

    for (Map.Entry<Integer, Set<StackNode>> baseS : partition(baseNodes, lhs).entrySet()) {
      int s = baseS.getKey();
      StackNode sn1 = new StackNode(s, vertex);

      for (StackNode baseNode : baseS.getValue()) {
        sn1.predecessors.add(baseNode);
      }

      StackNode sn0 = newNodes.get(sn1);

      if (sn0 == null) {
        newNodes.put(sn1, sn1);
        addActions(front, sn1, currentToken.code());
      }
      else {
        sn0.vertex.packChildren(vpath);
      }
    }
  }

  /**
   * A node of the graph-structured stack: its LR state, the nodes it can pop back to, and the
   * forest vertex for the symbol shifted or reduced into it.
   */
  private static class StackNode implements Comparable<StackNode> {
    int state;
    Set<StackNode> predecessors;
    PackedNode vertex;

    StackNode(int state, PackedNode vertex) {
      predecessors = new HashSet<StackNode>();
      this.state = state;
      this.vertex = vertex;
    }

    /**
     * Ordering that decides node identity both for newNodes and for the TreeSet groups of base and
     * shifting nodes.
     */
    public int compareTo(StackNode that) {
      int s = this.state - that.state;
      if (s == 0) {
        // The hash codes order nodes first, and equals decides only on a tie, so equal
        // predecessor sets compare by their vertex labels.
        s = Integer.compare(this.predecessors.hashCode(), that.predecessors.hashCode());
        if (s == 0 && this.predecessors.equals(that.predecessors)) {
          if (this.vertex == null) {
            if (that.vertex == null)
              return 0;
            else
              return -1;
          }
          else {
            if (that.vertex.getLabel() == null)
              return 1;
            else
              return ((Comparable) this.vertex.getLabel()).compareTo(that.vertex.getLabel());
          }
        }
      }
      return s;
    }

    /**
     * Orders by state and then vertex label, leaving predecessors out.
     */
    private int compareToIgnorePredecessors(StackNode that) {
      int s = this.state - that.state;
      if (s == 0) {
        if (this.vertex == null) {
          if (that.vertex == null)
            return 0;
          else
            return -1;
        }
        else {
          if (that.vertex.getLabel() == null)
            return 1;
          else
            return ((Comparable) this.vertex.getLabel()).compareTo(that.vertex.getLabel());
        }
      }
      return s;
    }

    @Override
    public String toString() {
      return "[" + state + ";" + vertex + "]";
    }
  }

  /**
   * Lists every path of depth nodes ending at top, deepest node first: with depth 3, top T, its
   * predecessor P and P's predecessor Q give [Q, P, T], with one path for each choice of
   * predecessor at each step.
   */
  private static Iterable<List<StackNode>> pathIterator(StackNode top, int depth) {
    if (depth == 1)
      return Collections.singletonList(Collections.singletonList(top));
    List<List<StackNode>> paths = new LinkedList<List<StackNode>>();
    collectPaths(top, new LinkedList<StackNode>(), depth - 1, paths);
    return paths;
  }

  /**
   * Prepends s and records a copy once no steps remain, then removes s, so the shared list is as
   * before for the caller's next branch.
   */
  private static void collectPaths(StackNode s, LinkedList<StackNode> path, int depth, Collection<List<StackNode>> paths) {
    path.addFirst(s);
    if (depth == 0)
      paths.add(new ArrayList<StackNode>(path));
    else
      for (StackNode s0 : s.predecessors)
        collectPaths(s0, path, depth - 1, paths);
    path.removeFirst();
  }

  /**
   * Children come in path order, so the leftmost right-hand symbol is first.
   */
  private static ArrayList<PackedNode> vertexPath(List<StackNode> ls) {
    ArrayList<PackedNode> al = new ComparableArrayList<PackedNode>(ls.size());
    for (StackNode sn : ls) {
      al.add(sn.vertex);
    }
    return al;
  }

  private static class NodeActionPair implements Comparable<NodeActionPair> {
    private static final int ACCEPT_ACTION = 0;
    private static final int REDUCE_ACTION = 1;
    private static final int SHIFT_ACTION = 2;

    StackNode node;
    int action;
    int actionArg;

    NodeActionPair(StackNode node, int encodedAction) {
      this.node = node;
      // LRTable.ACTION_ACCEPT marks accept; other codes keep the kind in the low bit (0 reduce,
      // 1 shift) and the argument above it, e.g. 7 is shift to state 3.
      if (encodedAction == LRTable.ACTION_ACCEPT) {
        this.action = ACCEPT_ACTION;
      }
      else {
        if ((encodedAction & 1) == 0) {
          this.action = REDUCE_ACTION;
          this.actionArg = encodedAction >> 1;
        }
        else {
          this.action = SHIFT_ACTION;
          this.actionArg = encodedAction >> 1;
        }
      }
    }

    /**
     * Orders by action kind, then argument, then stack node.
     */
    public int compareTo(NodeActionPair that) {
      int s = this.action - that.action;
      if (s == 0) {
        s = this.actionArg - that.actionArg;
        if (s == 0)
          s = this.node.compareTo(that.node);
      }
      return s;
    }

    boolean isAccept() {
      return action == ACCEPT_ACTION;
    }

    boolean isReduce() {
      return action == REDUCE_ACTION;
    }

    boolean isShift() {
      return action == SHIFT_ACTION;
    }

    @Override
    public String toString() {
      return "[" + node + ";" + (isReduce() ? "re" : isShift() ? "sh" : "acc") + actionArg + "]";
    }
  }

  /**
   * Pending work for the current token: at most one accept, reductions in arrival order, and
   * shifts grouped by target state into sorted sets of source nodes, so shifting builds one node
   * per target.
   */
  private static class Frontier {
    NodeActionPair accept = null;
    LinkedList<NodeActionPair> red = new LinkedList<NodeActionPair>();
    Map<Integer, Set<StackNode>> shi = new TreeMap<Integer, Set<StackNode>>();

    boolean isEmpty() {
      return red.isEmpty() && shi.isEmpty() && accept == null;
    }

    void add(StackNode node, int action) {
      add(new NodeActionPair(node, action));
    }

    void add(NodeActionPair nap) {
      switch (nap.action) {
        case NodeActionPair.ACCEPT_ACTION:
          // A later accept replaces an earlier one.
          accept = nap;
          break;
        case NodeActionPair.REDUCE_ACTION:
          red.add(nap);
          break;
        case NodeActionPair.SHIFT_ACTION: {
          int gotoState = nap.actionArg;
          Set<StackNode> set = shi.get(gotoState);
          if (set == null) {
            set = new TreeSet<StackNode>();
            shi.put(gotoState, set);
          }
          set.add(nap.node);
          break;
        }
        default:
          throw new RuntimeException();
      }
    }
  }

  /**
   * Loads a table from the file in args[0] and turns the remaining arguments into terminals by
   * name, then adds {eof}; args file a b gives tokens a, b, {eof}. On success it prints the tree
   * count and the forest in DOT form.
   */
  public static void main(String[] args) throws Exception {
    LRTable lrTable = LRTable.newInstance(new FileReader(args[0]));
    Grammar g = lrTable.grammar();

    // args.length slots hold the args.length - 1 terminals plus the end-of-input token.
    final Token[] tokens = new Token[args.length];
    for (int i = 1; i < args.length; i++) {
      tokens[i - 1] = new BasicToken(args[i], g.lookupTerminal(args[i]).code());
    }
    tokens[tokens.length - 1] = new BasicToken("{eof}", g.lookupSymbol("{eof}").code());

    Lexer lexer = new Lexer() {
      // Index of the current token; next advances it before reading.
      int i;

      public Token current() {
        return tokens[i];
      }

      public boolean hasNext() {
        return i + 1 < tokens.length;
      }

      public Token next() {
        return tokens[++i];
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };

    TomitaParser parser = new TomitaParser(lrTable);
    long t1 = System.currentTimeMillis();
    PackedNode v = parser.parse(lexer);
    long t2 = System.currentTimeMillis();

    if (v != null) {
      System.err.println("-- yes: " + v.countTrees() + " trees");
      System.out.println(v.toDot());
    } else {
      System.err.println("-- no");
    }

    System.err.println("-- time: " + (t2 - t1) + " msec");
  }

}
