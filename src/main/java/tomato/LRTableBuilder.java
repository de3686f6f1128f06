package tomato;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public abstract class LRTableBuilder {
    /** The name of the default LR table builder class. */
    public static final String DEFAULT_LR_TABLE_BUILDER_CLASS_NAME =
        "tomato.SLR1TableBuilder";

    /** The grammar the LR table is built for. */
    protected Grammar g;

    private int startState;
    private boolean hasConflicts;

    // first dimension of table is the state id
    // second dimension is the input symbol code of the LR action
    private IntList table[][];

    /** Sets the grammar of this builder. */
    protected void setGrammar(Grammar g) {
        this.g = g;
    }

    /**
      * Factory method for creating instances of concrete
      * subclasses.
      *
      * @param g the grammar to construct the builder for.
      * @param builderName the name of the class to instancitate. If
      * the parameter is <code>null</code>, then the value of the
      * constant named <code>DEFAULT_LR_TABLE_BUILDER_CLASS_NAME</code>
      * is taken instead.
      */
    public static LRTableBuilder newInstance(Grammar g, String builderName) throws
            java.lang.ClassNotFoundException,
            java.lang.InstantiationException,
            java.lang.IllegalAccessException {
        if (builderName == null) {
            builderName = DEFAULT_LR_TABLE_BUILDER_CLASS_NAME;
        }
        LRTableBuilder lrtb = (LRTableBuilder) java.lang.Class.forName(builderName).newInstance();
        lrtb.setGrammar(g);
        return lrtb;
    }

    /**
      *  Factory method for building an <code>LRTableBuilder</code>
      *  instance of the default <code>LRTableBuilder</code>
      *  implementation for the give grammar.
      *
      *  @param g the grammar to build the builder for
      */
    public static LRTableBuilder newInstance(Grammar g) throws
            java.lang.ClassNotFoundException,
            java.lang.InstantiationException,
            java.lang.IllegalAccessException {
        return newInstance(g, DEFAULT_LR_TABLE_BUILDER_CLASS_NAME);
    }

    /** Abstract method: Constructs and returns the LR goto graph. */
    public abstract GotoGraph buildGotoGraph(boolean allItems);

    /**
      *  Constructs and returns the LR goto graph, putting only the
      *  kernel items in each state.
      */
    public GotoGraph buildGotoGraph() {
        return buildGotoGraph(false);
    }

    /**
      *  Builds the LR-table from a newly constructed goto graph.
      */
    public LRTable buildLRTable() {
        return buildLRTable(buildGotoGraph());
    }

    /**
      * Builds the LR-table based on the goto graph created ahead of
      * time with the {@link #buildGotoGraph(boolean) }.
      *
      * @param gg the goto graph earlier constructed by this builder.
      */
    public LRTable buildLRTable(GotoGraph gg) {
        int N = gg.numNodes();

        // create empty lr parsing table
        startState = -1;
        hasConflicts = false;
        // Every cell starts as INVALID_LINK so that lookups return an invalid list instead of
        // null.
        table = new IntList[N][g.numSymbols()];
        for (int i = 0; i < table.length; i++) {
            Arrays.fill(table[i], IntList.INVALID_LINK);
        }

        for (int s = 0; s < gg.numNodes(); s++) {
            for(IntList edge = gg.adjacencies(s);
                edge.isValid(); edge = edge.next()) {
                int t = edge.intValue();
                Symbol on = (Symbol) edge.getObject();
                if (on.isTerminal()) {
                    addShift(s, on.asTerminal(), t);
                } else {
                    setGoto(s, on.asNonTerminal(), t);
                }
            }
            for (Iterator it = gg.items(s).iterator(); it.hasNext(); ) {
                LR0Item item = (LR0Item) it.next();
                if (item.isCompleted()) {
                    // A completed item of the augmented start production becomes accept on EOF
                    // rather than a reduce.
                    if (item.production().lhs() == g.superSymbol()) {
                        setAccept(s, g.eofSymbol());
                        continue;
                    }
                    Iterator terminalIt = selectReduceTerminals(item);
                    while (terminalIt.hasNext()) {
                        Terminal t = (Terminal) terminalIt.next();
                        addReduce(s, t, item.production());
                    }
                } else if (startState == -1 &&
                           item.production().lhs() == g.superSymbol() &&
                           item.dotPosition() == 0) {
                    startState = s;
                }
            }
        }
        // sort actions
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = sortActions(table[i][j]);
            }
        }

        return new LRTable(g, startState, table, hasConflicts);
    }

    // sort: shifts before reduces; within each kind by ascending target
    static IntList sortActions(IntList first) {
        // Lists with zero or one entry are already sorted.
        if (! first.isValid() || ! first.next().isValid()) {
            return first;
        }
        ArrayList<Integer> sorted = new ArrayList<Integer>();
        IntList ls = first;
        do {
            sorted.add(ls.intValue());
            ls = ls.next();
        } while (ls.isValid());
        Collections.sort(sorted, new Comparator<Integer> () {
            public int compare(Integer first, Integer second) {
                int v1 = first.intValue(); int v2 = second.intValue();
                if ((v1 & 1) == 0) {
                    if ((v2 & 1) != 0) {
                        return 1;
                    }
                } else if ((v2 & 1) == 0) {
                    return -1;
                }
                v1 >>= 1;
                v2 >>= 1;
                // Subtracting cannot overflow after the shift right, because both values then lie
                // between 0 and Integer.MAX_VALUE / 2. ACTION_ACCEPT counts as a shift with the
                // largest target.
                return v1 - v2;
            } });
        // Values are written back into the existing list nodes, so the head link and any
        // references to it stay valid.
        ls = first;
        for (Integer i : sorted) {
            ls.setIntValue(i.intValue());
            ls = ls.next();
        }
        return first;
    }

    /**
      *  Selects the terminals that the argument <code>item</code> can
      *  reduce by.
      *
      *  @param item the completed LR(0) item for which to select the
      *  reduce terminals
      */
    protected abstract java.util.Iterator selectReduceTerminals(LR0Item item);

    protected void addShift(int in, Terminal on, int to) {
        // Shift encoding: target state 5 is stored as 11. State ids must stay below 2^30, or the
        // shift overflows into the sign bit.
        int encodedShift = (to << 1) | 1;
        addAction(in, on.code(), encodedShift);
    }

    protected void addReduce(int in, Terminal on, Production p) {
        // Reduce encoding: production 7 is stored as 14, with the low bit 0.
        int encodedReduce = p.id() << 1;
        addAction(in, on.code(), encodedReduce);
    }

    protected void setAccept(int in, Terminal on) {
        if (! addAction(in, on.code(), LRTable.ACTION_ACCEPT)) {
            throw new RuntimeException("accept conflict: " + in + "/" + on);
        }
    }

    protected void setGoto(int in, NonTerminal on, int to) {
        // A second, different goto target in the same cell fails here because it is a distinct
        // action; the same target again returns false and also throws.
        if (! addAction(in, on.code(), to)) {
            throw new RuntimeException("goto conflict: " + in + '/' + on + '/' + to);
        }
    }

    private boolean addAction(int state, int on, int action) {
        IntList il = table[state][on];
        if (il.find(action).isValid()) {
            // already in
            return false;
        }
        // Any second distinct action in one cell counts as a conflict; an exact duplicate returns
        // before this point and is not counted.
        if (!hasConflicts && il.isValid()) {
            hasConflicts = true;
        }
        // New actions go on the head of the list; the sort step fixes the order afterwards.
        table[state][on] = il.newHead(action);
        return true;
    }

    public static final void main(String[] args) {
        try {
            java.io.Reader r                = null;
            java.io.OutputStream os         = null;
            String            outputFormat  = "xml";
            String            builderClassName = null;
            boolean           ggWithKernelItemsOnly = false;
            boolean           ggWithAllItems = false;
            String            grammarHandlerFilename = null;

            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equals("-i")) {
                    // -i <filename>: input filename
                    r = new java.io.InputStreamReader(new java.io.FileInputStream(args[++i]), "utf-8");
                } else if (arg.equals("-o")) {
                    // -o <filename>: output filename
                    os = new java.io.FileOutputStream(args[++i]);
                } else if (arg.equals("-f")) {
                    // -f <format>: output format (bin, xml, or html)
                    String s = args[++i];
                    if (! s.equals("xml")
                        && !s.equals("html")
                        && !s.equals("bin")) {
                        throw new RuntimeException("unknown output format: " + s);
                    }
                    outputFormat = s;
                } else if (arg.equals("-b")) {
                    // -b <classname>: LR table builder class name
                    builderClassName = args[++i];
                } else if (arg.equals("-g")) {
                    // -g: output GOTO graph construction (only kernel items)
                    ggWithKernelItemsOnly = true;
                } else if (arg.equals("-G")) {
                    // -G: output GOTO graph construction (all items)
                    ggWithAllItems = true;
                } else if (arg.equals("-c")) {
                    // -c: code generation file name
                    grammarHandlerFilename = args[++i];
                } else if (arg.equals("-?") || arg.equals("-h")) {
                    usage(System.out);
                } else {
                    throw new RuntimeException("unrecognized option: " + arg);
                }
            }
            if (r == null) {
                r = new java.io.InputStreamReader(System.in, "utf-8");
            }
            if (os == null) {
                os = System.out;
            }

            // parse grammar and build LR table
            GrammarBuilder gb = new GrammarBuilder(r);
            Grammar g         = gb.buildGrammar();
            LRTableBuilder lrTableBuilder = LRTableBuilder.newInstance(g, builderClassName);
            // -g or -G print the goto graph instead of building the table; when both are given, -G
            // wins because all items are requested.
            if (! ggWithKernelItemsOnly && !ggWithAllItems) {
                LRTable lrTable = lrTableBuilder.buildLRTable();
                // and output in the chosen format
                if (outputFormat.equals("xml")) {
                    new LRTableToXML(lrTable, new OutputStreamWriter(os));
                } else if (outputFormat.equals("html")) {
                    new LRTableToXHTML(lrTable, new OutputStreamWriter(os));
                } else {
                    java.io.ObjectOutputStream oos =
                        new java.io.ObjectOutputStream(os);
                    oos.writeObject(lrTable);
                    oos.flush();
                }
            } else {
                GotoGraph gg = lrTableBuilder.buildGotoGraph(ggWithAllItems);
                java.io.PrintWriter pw = new java.io.PrintWriter(os);
                pw.println(gg.toDot());
                pw.flush();
            }
            // Closes the output even when it is System.out.
            os.close();
            if (grammarHandlerFilename != null) {
                java.io.PrintWriter pw =
                    new java.io.PrintWriter(
                        new java.io.FileWriter(grammarHandlerFilename));
                gb.generateGrammarHandler(pw);
                pw.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            usage(System.err);
        }
    }

    static final void usage(java.io.PrintStream out) {
        String s =
"\nLR table builder." +
"\nUsage: java LRTableBuilder [OPTION]...\n" +
"\n" +
" [-i <filename>]   grammar specification file (default: STDIN)\n" +
" [-o <filename>]   output filename (default: STDOUT)\n" +
" [-f <format> ]    output format; one of {\"xml\", \"html\", \"bin\"} (default: xml)\n" +
" [-b <classname>]  grammar builder class name\n" +
"                   (default: tomato.SLR1TableBuilder)\n" +
" [-g]              don't build table, just output the GOTO graph\n" +
"                   (put only kernel items in the states)\n" +
" [-G]              don't build table, just output the GOTO graph\n" +
" [-c <filename>]   output filename of the generated grammar handler\n" +
" [-? | -h]         print this info and exit\n";
        out.println(s);
        out.flush();
        System.exit(1);
    }
}
