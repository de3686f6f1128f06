package tomato;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An object representing a set of productions that derive strings of terminal symbols.
 * <p>
 * Grammars are typically built using {@link GrammarBuilder}.
 */

public class Grammar implements Serializable
{
    /** Special name for the EOF terminal symbol. */
    public static final String ID_EOF_SYMBOL = "{eof}";

    /** Special name for the "super" non-terminal symbol. */
    public static final String ID_SUPER_SYMBOL = "{super}";


    // Symbols are partitioned so that the first are the non-terminals (including the super non-terminal),
    // the remaining are the terminals, with the EOF terminal last.
    // Data structure invariants and preconditions:
    // 1. The symbols of each partition are sorted.
    // 2. The non-terminal with highest numeric code is the super non-terminal.
    // 3. The code for each symbol is its index in this array.

    private Symbol[] symbols;               // all symbols
    private int firstTerminalIndex;         // first symbol that is terminal
    private int maxRhsLength;               // maximum number of symbols on RHS of any production

    // Non-terminal symbols are partitioned so that the all have a code less
    // than firstTerminalIndex.
    private List[] productions;             // productions for all non-terminals
    private Production[] production;        // all productions, sorted by id
    private Terminal eofSymbol;             // the EOF symbol
    private NonTerminal superSymbol;        // the super non-terminal
    private NonTerminal startSymbol;        // the start symbol
    private Production superProduction;     // the super production (S' -> S)
    private boolean[] isNullable;           // true if corresponding non-terminal is nullable
    private boolean hasEpsilonRules;        // true if we have any epsilon productions
    private Set[] first;                    // sets of terminals that begin strings for non-terminals
    private Set[] follow;                   // sets of terminals that follow strings for non-terminals

    /**
     * Creates a new grammar.  Terminal and non-terminal symbols must have
     * distinct names, and the start symbol must be a non-terminal.
     */
    public Grammar(String startSymbol, Map productions, Set terminals)
    {
        // Preconditions checking.
        Set nonTerminals = productions.keySet();
        if (!nonTerminals.contains(startSymbol)) {
            throw new IllegalArgumentException("S is not in N");
        }
        if (!Algorithms.intersection(terminals, nonTerminals).isEmpty()) {
            throw new IllegalArgumentException("T and N are not disjoint");
        }

        // Create the symbols.
        ArrayList all = new ArrayList(terminals.size() + nonTerminals.size() + 2);
        int code = 0;
        // Lookups use binary search on names, so both input sets must iterate in name order for
        // the sorted-partition invariant to hold.
        for (Iterator iter = nonTerminals.iterator(); iter.hasNext(); ) {
            String s = (String) iter.next();
            NonTerminal n = new NonTerminal(s, code++);
            all.add(n);
            if (s.equals(startSymbol))
                this.startSymbol = n;
        }
        superSymbol = new NonTerminal(Grammar.ID_SUPER_SYMBOL, code++);
        all.add(superSymbol);

        // firstTerminalIndex counts the non-terminals including the super symbol. For example,
        // with 3 non-terminals and 2 terminals the codes are 0 to 2 for non-terminals, 3 for
        // super, 4 and 5 for terminals, 6 for EOF. So firstTerminalIndex is 4 and there are 7
        // symbols.
        firstTerminalIndex = code;
        for (Iterator iter = terminals.iterator(); iter.hasNext(); ) {
            String s = (String) iter.next();
            all.add(new Terminal(s, code++));
        }

        eofSymbol = new Terminal(ID_EOF_SYMBOL, code++);
        all.add(eofSymbol);

        this.symbols = (Symbol[]) all.toArray(new Symbol[0]);

        // Create an array for the productions of each non-terminal, with one
        // extra slot for the super production.
        this.productions = new List[nonTerminals.size() + 1];

        // Each production needs an lhs and rhs.
        LinkedList pal = new LinkedList();
        for (Iterator entryIt = productions.entrySet().iterator(); entryIt.hasNext();) {
            Map.Entry e = (Map.Entry) entryIt.next();
            // The symbol array must be complete before this lookup, which is why symbols are
            // created before productions.
            NonTerminal lhs = lookupNonTerminal((String) e.getKey());

            Set rhsSet = (Set) e.getValue();
            List rhsList = new ArrayList(rhsSet.size());
            for (Iterator rhsIt = rhsSet.iterator(); rhsIt.hasNext();) {
                GrammarBuilder.Production builderProduction = (GrammarBuilder.Production) rhsIt.next();

                // Handle RHS by translating symbol names to symbols.
                List rhs = translateSymbolNames(builderProduction.rhs);
                maxRhsLength = Math.max(maxRhsLength, rhs.size());
                if (rhs.isEmpty())
                    hasEpsilonRules = true;

                Production p = new Production(builderProduction.id, lhs, rhs);
                rhsList.add(p);
                pal.add(p);
            }
            // Non-terminal codes run from 0 to N-1, so the last slot, N, stays free for the super
            // production.
            this.productions[lhs.code()] = Collections.unmodifiableList(rhsList);
        }

        // Add the super production that accepts this language:
        //
        //      S' -> S
        //
        // Put it on its own productions list, the one for the super
        // non-terminal.
        int superProductionId = pal.size();
        // The super production takes the id one past the builder productions, so builder ids must
        // be exactly 0 to count-1. Otherwise the production array below is indexed out of range or
        // a slot is overwritten.
        superProduction = new Production(superProductionId, superSymbol, Collections.singletonList(this.startSymbol));
        this.productions[this.productions.length - 1] = Collections.singletonList(superProduction);
        pal.add(superProduction);

        this.production = new Production[pal.size()];
        for (Iterator it = pal.iterator(); it.hasNext(); ) {
            Production p = (Production) it.next();
            // Each production is stored at its id, so duplicate ids would silently overwrite each
            // other.
            this.production[p.id()] = p;
        }
    }

    private ArrayList translateSymbolNames(List symbolNames)
    {
        ArrayList al = new ArrayList(symbolNames.size());
        for (Iterator iter = symbolNames.iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            al.add(lookupSymbol(name));
        }
        return al;
    }

    /**
     * Looks up a symbol.
     */
    public Symbol lookupSymbol(String s)
    {
        Symbol sym;
        // Terminals are searched first. A name found in neither partition yields null.
        if ((sym = lookupTerminal(s)) == null)
            sym = lookupNonTerminal(s);
        return sym;
    }

    /**
     * Adapts a plain name into a Comparable key that compares against each symbol's name during
     * binary search.
     */
    private static class SymbolAsStringComparator implements Comparable
    {
        String s;

        SymbolAsStringComparator(String s)
        {
            this.s = s;
        }

        public int compareTo(Object o)
        {
            Symbol sym = (Symbol) o;
            return s.compareTo(sym.string());
        }
    }

    /**
     * Looks up a terminal symbol by name.
     */
    public Terminal lookupTerminal(String s)
    {
        // The search bounds are inclusive and cover only the terminal partition, EOF included. A
        // result of -1 means no terminal has that name.
        int i = Algorithms.binarySearch(symbols, firstTerminalIndex, symbols.length - 1, new SymbolAsStringComparator(s));
        if (i == -1)
            return null;
        return symbols[i].asTerminal();
    }

    /**
     * Looks up a non-terminal symbol by name.
     */
    public NonTerminal lookupNonTerminal(String s)
    {
        // The search covers only the non-terminal partition, including the super symbol.
        int i = Algorithms.binarySearch(symbols, 0, firstTerminalIndex - 1, new SymbolAsStringComparator(s));
        if (i == -1)
            return null;
        return symbols[i].asNonTerminal();
    }

    /**
     * Returns the symbol with the given code.
     */
    public Symbol lookupSymbol(int code)
    {
        return this.symbols[code];
    }

    /**
     * Returns the number of symbols in the grammar.
     * The symbols are coded from 0 to {@link #numSymbols} - 1.
     */
    public int numSymbols()
    {
        return symbols.length;
    }

    /**
     * Returns an iterator over all symbols.
     */
    public Iterator<Symbol> symbols()
    {
        return new ArrayRangeIterator<Symbol>(symbols);
    }

    /**
     * Returns the number of terminals.
     */
    public int numTerminals()
    {
        // This count includes the EOF terminal.
        return symbols.length - firstTerminalIndex;
    }

    /**
     * Return an iterator over the terminals, from least to greatest.
     */
    public Iterator<Terminal> terminals()
    {
        return new ArrayRangeIterator(symbols, firstTerminalIndex, symbols.length);
    }

    /**
     * Returns the number of non-terminals.
     */
    public int numNonTerminals()
    {
        // This count includes the super non-terminal.
        return firstTerminalIndex;
    }

    /**
     * Returns an iterator over the non-terminals, from least to greatest.
     */
    public Iterator<NonTerminal> nonTerminals()
    {
        return new ArrayRangeIterator(symbols, 0, firstTerminalIndex);
    }

    /**
     * Returns the number of productions in this grammar, including the
     * super production.  Productions are coded from 0 to {@link #numProductions}
     * - 1 inclusive.
     */
    public int numProductions()
    {
        return production.length;
    }

    /**
     * Returns an iterator over the productions whose left-hand side is
     * <code>n</code>.
     */
    public Iterator<Production> productions(NonTerminal n)
    {
        // n must be a non-terminal; a terminal code is past the end of the productions array.
        return productions[n.code()].iterator();
    }

    /**
     * Returns the production coded <code>id</code>.
     */
    public Production production(int id)
    {
        return production[id];
    }

    /**
     * Returns the length of the longest rhs.
     */
    public int maxRhsLength()
    {
        return maxRhsLength;
    }

    /**
     * Returns the super production <code>S' -> S</code>.
     */
    public Production superProduction()
    {
        return superProduction;
    }

    /**
     * Returns the end-of-file symbol.
     */
    public Terminal eofSymbol()
    {
        return eofSymbol;
    }

    /**
     * Returns the start symbol.
     */
    public NonTerminal startSymbol()
    {
        return startSymbol;
    }

    /**
     * Returns the super symbol.
     */
    public NonTerminal superSymbol()
    {
        return superSymbol;
    }

    /**
     * Returns <code>true</code> if this grammar does not admit any epsilon
     * productions.  <em>Epsilon-free</em> grammars, as they are often called, are
     * easier to work with.
     */
    public boolean isEpsilonFree()
    {
        return !hasEpsilonRules;
    }

    /**
     * Returns <code>true</code> if this grammar derives <i>epsilon</i> from the
     * non-terminal <code>n</code>.
     */
    public boolean derivesEpsilon(NonTerminal n)
    {
        // A grammar with no empty rhs has no nullable non-terminal, so the nullability pass is
        // never run for it.
        if (isEpsilonFree())
            return false;
        computeNullability();
        return isNullable[n.code()];
    }

    /**
     * Returns <code>true</code> if this grammar derives <i>epsilon</i> from the
     * list of symbols <code>ls</code>, starting at <code>startPos</code> in
     * <code>ls</code>.
     */
    public boolean derivesEpsilon(List ls, int startPos)
    {
        if (isEpsilonFree())
            return false;
        for (int i = startPos; i < ls.size(); i++) {
            Symbol s = (Symbol) ls.get(i);
            // A terminal anywhere in the suffix makes it non-nullable.
            if (s.isTerminal() || !derivesEpsilon(s.asNonTerminal()))
                return false;
        }
        return true;
    }

    /**
     * @see #derivesEpsilon(List, int)
     */
    public boolean derivesEpsilon(List ls)
    {
        return derivesEpsilon(ls, 0);
    }

    /**
     * Returns the set of terminals that can begin a string derived from
     * <code>s</code>.  If <code>s</code> is a terminal, then a singleton set
     * containing that terminal is returned.
     */
    public Set first(Symbol s)
    {
        if (s.isTerminal())
            return first(s.asTerminal());
        else
            return first(s.asNonTerminal());
    }

    /**
     * Returns the set of terminals that can begin a string derived from
     * <code>t</code>.
     */
    public Set first(Terminal t)
    {
        return Collections.singleton(t);
    }

    /**
     * Returns the set of terminals that can begin a string derived from
     * <code>n</code>.
     */
    public Set first(NonTerminal n)
    {
        computeFirstSets();
        // First sets are computed on the first call and reused afterwards.
        return first[n.code()];
    }

    /**
     * Returns the set of terminals that can begin a string derived from the
     * given symbols, starting at position <code>pos</code> in <code>symbols</code>.
     * <code>t</code> is added to the result set if the symbols list can
     * derive <i>epsilon</i> (starting at <code>pos</code>).
     *
     * @param symbols a sequence of symbols
     * @param pos the starting position in the list
     * @param t the terminal to add if the rest of the list derives epsilon
     * @return the set of terminals as described above
     */
    public Set<Terminal> first(List symbols, int pos, Terminal t)
    {
        // A new mutable set is returned on every call, unlike first(NonTerminal), which returns a
        // shared unmodifiable set.
        Set<Terminal> f = new TreeSet();
        for (; pos < symbols.size(); pos++) {
            Symbol s = (Symbol) symbols.get(pos);
            if (s.isTerminal()) {
                f.add(s.asTerminal());
                return f;
            }
            NonTerminal n = s.asNonTerminal();
            f.addAll(first(n));
            // For example, with the symbols [B, x] where B is nullable, the result is first(B)
            // plus x, and t is left out. t is added only if every symbol from pos onward is a
            // nullable non-terminal.
            if (!derivesEpsilon(n))
                return f;
        }
        f.add(t);
        return f;
    }

    /**
     * Returns the set of terminals that can begin a string derived from
     * the given symbols, starting at position <code>pos</code> in
     * <code>symbols</code>.
     * <p>
     * Note: This method adds nothing extra to the first set if the suffix of
     * <code>symbols</code> starting at <code>pos</code> can derive epsilon
     * (the empty string).  Differs from {@link #first(List, int, Terminal)}
     * in that it does not accept a terminal to add in that case.
     * @see #first(List, int, Terminal)
     */
    public Set first(List symbols, int pos)
    {
        // Nothing stands in for epsilon here. A nullable suffix just contributes the first sets of
        // all its symbols.
        Set f = new TreeSet();
        for (; pos < symbols.size(); pos++) {
            Symbol s = (Symbol) symbols.get(pos);
            if (s.isTerminal()) {
                f.add(s);
                break;
            }
            NonTerminal n = s.asNonTerminal();
            f.addAll(first(n));
            if (!derivesEpsilon(n))
                break;
        }
        return f;
    }

    /**
     * Returns the set of terminals that can follow strings derived from
     * <code>n</code>.  The result set does not contain <i>epsilon</i>.
     */
    public Set follow(NonTerminal n)
    {
        computeFollowSets();
        // Follow sets are computed on the first call, which also computes first sets and
        // nullability. The returned set is shared and unmodifiable.
        return follow[n.code()];
    }

    /**
     * Computes the nullability of each non-terminal and stores the result
     * in {@link #isNullable}.
     */
    private void computeNullability()
    {
        // Only do this computation once.
        if (isNullable != null)
            return;

        // For productions whose rhs does not contain a terminal, associate the
        // rhs with the lhs.
        Map candidates = new TreeMap();
        for (int i = 0; i < productions.length; i++) {
            for (Iterator it = productions[i].iterator(); it.hasNext(); ) {
                Production p = (Production) it.next();
                // A production whose rhs holds a terminal can never derive epsilon, so only
                // terminal-free rhs are candidates.
                if (!p.hasTerminal())
                    Algorithms.mapOneToManyInList(candidates, p.lhs(), p.rhs());
            }
        }

        // Generate the list of nullable non-terminals.
        Set nullable = new TreeSet();
        int nullableSize;
        // Repeats passes until one adds nothing, which bounds the loop by the number of
        // non-terminals plus one.
        do {
            nullableSize = nullable.size();
            for (Iterator entryIt = candidates.entrySet().iterator(); entryIt.hasNext(); ) {
                Map.Entry e = (Map.Entry) entryIt.next();
                NonTerminal lhs = (NonTerminal) e.getKey();
                for (Iterator rhsIt = ((List) e.getValue()).iterator(); rhsIt.hasNext(); ) {
                    List rhs = (List) rhsIt.next();
                    // An empty rhs is trivially contained, so epsilon rules seed the first pass.
                    // Once the lhs is known nullable its entry is removed, so it is never tested
                    // again.
                    if (nullable.containsAll(rhs)) {
                        nullable.add(lhs);
                        entryIt.remove();
                        break;
                    }
                }
            }
        } while (nullableSize != nullable.size());

        // Register the nullable non-terminals as an array of boolean flags.
        isNullable = new boolean[numNonTerminals()];
        for (Iterator nullableIt = nullable.iterator(); nullableIt.hasNext(); ) {
            NonTerminal n = (NonTerminal) nullableIt.next();
            isNullable[n.code()] = true;
        }
    }

    /**
     * Computes the first sets, which are sets of terminals that can begin a word
     * derived from the non-terminals. Populates the field <code>first</code>
     * with these sets.
     */
    private void computeFirstSets()
    {
        // Only do this computation once.
        if (first != null)
            return;

        int NN = numNonTerminals();

        // Construct the digraph of derivability relations.
        AdjacencyListGraph derivation = new AdjacencyListGraph(NN);
        Set[] firstSets = new Set[NN];
        {
            for (int i = 0; i < NN; i++)
                firstSets[i] = new TreeSet();
            for (int i = 0; i < NN; i++) {
                for (Iterator prodIt = productions[i].iterator(); prodIt.hasNext(); ) {
                    Production p = (Production) prodIt.next();
                    for (Iterator symbolIt = p.rhs().iterator(); symbolIt.hasNext(); ) {
                        Symbol s = (Symbol) symbolIt.next();
                        if (s.isTerminal()) {
                            // The first terminal met ends the scan, because nothing after it can
                            // begin the derived string.
                            firstSets[i].add(s);
                            break;
                        }
                        NonTerminal n = s.asNonTerminal();
                        // An edge from the lhs to n records that first(n) is contained in
                        // first(lhs). The scan goes past n only while n is nullable, so
                        // nullability is computed before any first set.
                        derivation.addEdgeIfUnique(p.lhs().code(), n.code());
                        if (!derivesEpsilon(n))
                            break;
                    }
                }
            }
        }

        // Find the strong components.
        IntList[] sc = derivation.strongComponents();
        int[] derivationNodeToSc = new int[NN];
        {
            for (int i = 0; i < sc.length; i++) {
                for (IntList node = sc[i]; node.isValid(); node = node.next()) {
                    derivationNodeToSc[node.intValue()] = i;
                }
            }
        }

        // Construct the kernel DAG.
        AdjacencyListGraph kernelDAG = new AdjacencyListGraph(sc.length);
        {
            for (int u = 0; u < NN; u++) {
                for (IntList e = derivation.adjacencies(u); e.isValid(); e = e.next()) {
                    int ku = derivationNodeToSc[u];
                    int kv = derivationNodeToSc[e.intValue()];
                    // Edges inside a component are dropped because its members end up sharing one
                    // set. This keeps the kernel graph acyclic so it can be topologically sorted.
                    if (ku != kv)
                        kernelDAG.addEdgeIfUnique(ku, kv);
                }
            }
        }

        // Topologically sort the kernel.
        int[] topologicalOrder = kernelDAG.topologicalSort();

        // Traverse kernel vertices in reverse order and merge the first sets
        // from the other components in the kernel.  The nodes in the adjacency
        // list have already been traversed.
        {
            // Components are visited in reverse topological order, so every successor component
            // already holds its final merged set. Merging only the direct successors is therefore
            // enough, and no transitive walk is needed.
            for (int i = topologicalOrder.length - 1; i >= 0; i--) {
                int u = topologicalOrder[i];

                Set s = new TreeSet();
                for (IntList e = kernelDAG.adjacencies(u); e.isValid(); e = e.next()) {
                    int v = e.intValue();
                    for (IntList node = sc[v]; node.isValid(); node = node.next()) {
                        s.addAll(firstSets[node.intValue()]);
                    }
                }
                for (IntList ilink = sc[u]; ilink.isValid(); ilink = ilink.next()) {
                    s.addAll(firstSets[ilink.intValue()]);
                }
                // Every member of a component gets the same unmodifiable set object, and
                // first(NonTerminal) hands out that shared set.
                s = Collections.unmodifiableSet(s);
                for (IntList ilink = sc[u]; ilink.isValid(); ilink = ilink.next()) {
                    firstSets[ilink.intValue()] = s;
                }
            }
        }

        this.first = firstSets;
    }

    /**
     * Computes the follow sets.
     */
    private void computeFollowSets()
    {
        // Only do this computation once.
        if (follow != null)
            return;

        // Initialize each follow set with the first sets of what follows the
        // non-terminal in each production.
        int NN = numNonTerminals();
        Set[] fw = new Set[NN];

        for (int i = 0; i < NN; i++) {
            fw[i] = new TreeSet();
        }
        // EOF is seeded only at the super symbol. The edge from the super production S' -> S
        // carries it into the start symbol's follow set.
        fw[superSymbol.code()].add(eofSymbol);

        // The super production is included, so the start symbol's follow set picks up nothing
        // extra from its rhs.
        for (int i = 0; i < production.length; i++) {
            Production p = production[i];
            int pos = 0;
            for (Iterator it = p.rhs().iterator(); it.hasNext(); ) {
                Symbol s = (Symbol) it.next();
                if (!s.isTerminal()) {
                    // Only the first set of the suffix is added here. When the suffix is nullable,
                    // follow(lhs) flows in through the graph edges built below.
                    Set firstOfBeta = first(p.rhs(), pos + 1);
                    fw[s.code()].addAll(firstOfBeta);
                }
                pos++;
            }
        }

        // Construct the dependency digraph of follow-set inclusion relations
        // between non-terminals: an edge from B to A means that the follow set
        // of A is included in the follow set of B.
        AdjacencyListGraph g = new AdjacencyListGraph(NN);
        for (int i = 0; i < production.length; i++) {
            Production p = production[i];
            // Epsilon rules are skipped because reading the last rhs symbol would use index -1.
            if (p.isEpsilon())
                continue;
            List rhs = p.rhs();
            Symbol a = p.lhs();
            Symbol b = (Symbol) rhs.get(rhs.size() - 1);
            if (!b.isTerminal()) {
                // An edge from b to a means follow(a) is included in follow(b).
                g.addEdgeIfUnique(b.code(), a.code());
            }

            // Walking leftwards, each non-terminal whose remaining suffix is nullable also
            // inherits follow(lhs). The suffix tested is never empty here.
            for (int j = rhs.size() - 2; j >= 0; j--) {
                b = (Symbol) rhs.get(j);
                if (!b.isTerminal() && derivesEpsilon(rhs, j + 1)) {
                    g.addEdgeIfUnique(b.code(), a.code());
                }
            }
        }

        // Find the strong components.
        IntList[] sc = g.strongComponents();
        int[] nodeToSc = new int[NN];
        for (int i = 0; i < sc.length; i++) {
            for (IntList node = sc[i]; node.isValid(); node = node.next()) {
                nodeToSc[node.intValue()] = i;
            }
        }

        // Construct the kernel DAG.
        AdjacencyListGraph kernelDAG = new AdjacencyListGraph(sc.length);
        {
            for (int u = 0; u < NN; u++) {
                for (IntList e = g.adjacencies(u); e.isValid(); e = e.next()) {
                    int ku = nodeToSc[u];
                    int kv = nodeToSc[e.intValue()];
                    // Edges within a component are dropped so the kernel stays acyclic for the
                    // topological sort.
                    if (ku != kv)
                        kernelDAG.addEdgeIfUnique(ku, kv);
                }
            }
        }

        // Topologically sort the kernel.
        int[] topologicalOrder = kernelDAG.topologicalSort();

        // Traverse kernel vertices in reverse order and merge the follow
        // sets from the other components in the kernel.
        {
            // Reverse topological order means that every component reached by an edge already
            // holds its final follow set when it is merged here.
            for (int i = topologicalOrder.length - 1; i >= 0; i--) {
                int u = topologicalOrder[i];

                Set s = new TreeSet();
                for (IntList e = kernelDAG.adjacencies(u); e.isValid(); e = e.next()) {
                    int v = e.intValue();
                    for (IntList node = sc[v]; node.isValid(); node = node.next()) {
                        s.addAll(fw[node.intValue()]);
                    }
                }
                for (IntList ilink = sc[u]; ilink.isValid(); ilink = ilink.next()) {
                    s.addAll(fw[ilink.intValue()]);
                }
                s = Collections.unmodifiableSet(s);
                for (IntList ilink = sc[u]; ilink.isValid(); ilink = ilink.next()) {
                    fw[ilink.intValue()] = s;
                }
            }
        }

        this.follow = fw;
    }
}
