package tomato;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
  *  An LR parser with full backtracking.  Whenever a table entry holds
  *  more than one action, the remaining alternatives are saved so that
  *  all parse trees of a sentence can be enumerated.
  */
public class LRParser {
    private LRTable lrt;

    /**
      *  Creates an LRParser instance that, in order to parse an input
      *  sequence of terminals, uses the specified LRTable.
      *
      *  @param lrt LRTable to use for parsing
      */
    public LRParser(LRTable lrt) {
        this.lrt = lrt;
    }

    /**
      *  Creates a new LRParser instance that can parse sentences of
      *  the grammar specified by <code>r</code>.
      *  @param r a Reader with the grammar's specification
      */
    public LRParser(Reader r) throws Exception {
        GrammarBuilder gb = new GrammarBuilder(r);
        Grammar g = gb.buildGrammar();
        LRTableBuilder tb = LRTableBuilder.newInstance(g, null /*builder class name*/);
        lrt = tb.buildLRTable();
    }

    /**
      *  Creates an LRParser instance for the grammar specified in a
      *  file with the given file name.
      */
    public LRParser(String filename) throws Exception {
        GrammarBuilder gb;
        try (Reader r = new FileReader(filename)) {
            gb = new GrammarBuilder(r);
        }
        Grammar g = gb.buildGrammar();
        LRTableBuilder tb = LRTableBuilder.newInstance(g, null /*builder class name*/);
        lrt = tb.buildLRTable();
    }

    /**
      *  @return the grammar used by this parser to construct parse trees
      */
    public Grammar grammar() {
        return lrt.grammar();
    }

    /**
      *  Parses a space-separated list of strings that correspond to
      *  terminal names.  Returns an Iterator that can produce all
      *  parse trees.  Convenient for console tests.
      *
      *  @param s a space-separated string of terminals
      *  @return an Iterator that can produce all parse trees
      */
    public Iterator parse(String s) throws IOException {
        return parse(new StringReader(s));
    }

    /**
      *  Parses a space-separated list of strings that correspond to
      *  terminal names.  Returns an Iterator that can produce all
      *  parse trees.  Convenient for console tests.
      *
      *  @param r reader with a space-separated list of terminals
      *  @return an Iterator that can produce all parse trees
      */
    public Iterator parse(Reader r) throws IOException {
        Tokenizer t = new Tokenizer(r);
        ArrayList al = new ArrayList();
        // Each identifier token is read as a terminal name; any other token ends the input.
        while (t.nextToken() == Tokenizer.TT_ID) {
            String s = t.lastId();
            Terminal terminal = grammar().lookupTerminal(s);
            if (terminal == null) {
                throw new RuntimeException("Not a valid terminal: " + s);
            }
            al.add(terminal);
        }
        // must append EOF
        al.add(grammar().eofSymbol());

        return parse((Terminal []) al.toArray(new Terminal[0]));
    }

    /**
      *  Parses a list of terminals.  Returns an Iterator that can
      *  produce all parse trees.
      *
      *  @param words a list of terminals to parse
      *  @return an Iterator that can produce all parse trees
      */
    public Iterator parse(Terminal[] words) {
        int[] iwords = new int[words.length];
        for (int i = 0; i < words.length; i++) {
            iwords[i] = words[i].code();
        }
        return parse(iwords);
    }

    /**
      *  Parses a list of terminal codes.  Useful when one has a
      *  sequence of terminal codes.  Returns an Iterator that can
      *  produce all parse trees.
      *
      *  @param words a list of terminal codes to parse
      *  @return an Iterator that can produce all parse trees
      */
    public Iterator parse(int[] words) {
        return new ParseTreeIterator(words);
    }

    /**
      *  Experimental online parsing.  Parses tokens that come from an
      *  Iterable<Integer> and create a parse tree on the fly.
      */
    public Object __parseOnline(Iterable<Integer> tokens) {
        // avoid creating new objects
        Object [][] reduceArgsArrays = new Object[grammar().maxRhsLength() + 1][];
        for (int i = 0; i <= grammar().maxRhsLength(); i++) {
            reduceArgsArrays[i] = new Object[i];
        }

        Stack<Integer> stateStack = new Stack<Integer>();
        stateStack.push(lrt.startState());
        Stack<Object> objectStack = new Stack<Object>();
        Iterator<Integer> tokenIterator = tokens.iterator();
        int token = tokenIterator.next(); /* throws if no token is left */

        for (;;) {
            IntList actionList = lrt.actions(stateStack.peek().intValue(), token);
            if (! actionList.isValid()) {
                throw new ParseException();
            }
            // Only the first action on the list is used, so this online mode never backtracks over
            // conflicts.
            int action = actionList.intValue();
            if (action == LRTable.ACTION_ACCEPT) {
                // On accept the stack should hold only the start state and the state reached by
                // shifting the start symbol; anything below that counts as a parse error.
                stateStack.pop(); stateStack.pop();
                if (! stateStack.empty()) {
                    throw new ParseException();
                }
                return objectStack.pop();
            } else if ((action & 1) == 0) {
                int productionID = action >> 1;
                Production production = grammar().production(productionID);

                Object[] reduceArgs = reduceArgsArrays[production.rhs().size()];
                // Arguments are filled from the right, because the top of the object stack holds
                // the last right-hand-side symbol.
                for (int i = production.rhs().size() - 1; i >= 0; i--) {
                    stateStack.pop();
                    reduceArgs[i] = objectStack.pop();
                }

                int fromState = stateStack.peek().intValue();
                int toState = lrt.gotoState(fromState, production.lhs().code());
                if (toState == -1) {
                    throw new ParseException();
                }
                stateStack.push(toState);
                objectStack.push(production.reduce(reduceArgs));
            } else {
                // shift
                int toState = action >> 1;
                stateStack.push(toState);
                objectStack.push(token);
                token = tokenIterator.next(); /* throws if no token is left */
            }
        }
    }

    private class ParseState {
        // a stack element is a state number
        int ip;
        Stack stack;
        Stack derivation;
        IntList actionList;

        ParseState(int i, Stack s, Stack d, IntList al) {
            ip = i; stack = s; derivation = d;
            actionList = al;
        }

        boolean isValid() { return actionList.isValid(); }

        boolean hasNext() { return actionList.next().isValid(); }

        int action() { return actionList.intValue(); }

        ParseState next() {
            // Both stacks are copied so the saved alternative and the branch being continued never
            // share mutable state.
            Stack s = (Stack) stack.clone();
            Stack d = (Stack) derivation.clone();
            return new ParseState(ip, s, d, actionList.next());
        }

        ParseState reduce(int nextState, Production p, IntList al) {
            // hasNext() is asked again here, after parseWithBacktracking already saved a copy for
            // the other alternatives; when more actions follow, a fresh state is returned and this
            // one is left unchanged.
            if (hasNext()) {
                // copy stack s, push nextState, and return new object
                Stack s = (Stack) stack.clone();
                s.push(new Integer(nextState));

                Stack d = (Stack) derivation.clone();
                d.push(p);
                return new ParseState(ip, s, d, al);
            }
            // push nextState on this stack and modify *this*
            stack.push(new Integer(nextState));
            derivation.push(p);
            actionList = al;

            return this;
        }

        ParseState shift(int nextState, IntList al) {
            // Same sharing rule as in reduce: this object changes in place only when no other
            // action is left on its list.
            if (hasNext()) {
                // copy stack s, push nextState, and return new object
                Stack s = (Stack) stack.clone();
                s.push(new Integer(nextState));

                Stack d = (Stack) derivation.clone();

                // The derivation stack is copied unchanged because a shift adds no production.
                return new ParseState(ip + 1, s, d, al);
            }
            // push nextState on this stack and modify *this*
            stack.push(new Integer(nextState));
            ++ip;
            actionList = al;

            return this;
        }
    }

    private class ParseTreeIterator implements Iterator {
        // each element on the backup stack is a ParseState
        Stack backup;

        // each element on the derivation stack is a Production
        Stack derivation;

        int [] ws;

        ParseTreeIterator(int[] words) {
            backup = new Stack();

            ws = words;

            Stack stack = new Stack();
            stack.push(new Integer(lrt.startState()));
            // (ip, state stack, derivation stack, next actions)
            backup.push(new ParseState
                        (0, // ip
                         stack, new Stack(),
                         lrt.actions(lrt.startState(),
                                     ws[0])));

            // The first tree is parsed now, so hasNext() can simply test whether a derivation is
            // waiting.
            derivation = parseWithBacktracking(backup, ws);
        }

        public boolean hasNext() {
            return derivation != null;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Stack d = derivation;
            // The next derivation is searched for before this one is turned into a tree, because
            // the search leaves the backup stack ready for the call after this one.
            derivation = parseWithBacktracking(backup, ws);
            return rightMostDerivationToTree(d);
        }

        /**
         * Pops every production off the given stack, so a derivation printed here cannot be turned
         * into a tree afterwards.
         */
        void dumpDerivation(Stack s) {
            while (! s.empty()) {
                Production p = (Production) s.pop();
                System.err.print(p.id() + " ");
            }
            System.err.println();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    //  Parse: a backtracking-LR parser.
    //  Pops parse states from the backup stack and applies their actions
    //  until a state accepts the input.  Whenever a state has further
    //  alternative actions, a copy of it is kept on the backup stack so
    //  that subsequent calls continue with the next derivation.
    //  Returns the derivation stack of the accepting state, or null if
    //  no derivations are left.
    Stack parseWithBacktracking(Stack backup, int [] words) {

        while (! backup.empty()) {
            // pop stack
            ParseState ps = (ParseState) backup.pop();
            // An empty action list means no action exists for this state and lookahead, so this
            // branch dies and the next saved alternative is tried.
            if (! ps.isValid()) {
                continue;
            }

            // possibly backup
            if (ps.hasNext()) {
                // The copy is taken before this state's stacks are changed below, so the
                // alternative later resumes from the same configuration with the next action on
                // the list.
                backup.push(ps.next());
            }

            // action
            if (ps.action() == LRTable.ACTION_ACCEPT) {
                // the word has been accepted
                return ps.derivation;
            } else if ((ps.action() & 1) == 0) {
                    // is reduce
                    int productionID = ps.action() >> 1;
                    Production p = grammar().production(productionID);

                    // pop stack
                    for (int i = 0; i < p.rhs().size(); i++) {
                        // Pops one state per right-hand-side symbol; for an empty production
                        // nothing is popped and the goto starts from the current top state.
                        ps.stack.pop();
                    }
                    int fromState = ((Integer) ps.stack.peek()).intValue();
                    int nextState = lrt.gotoState(fromState, p.lhs().code());
                    if (nextState == -1) {
                        // A missing goto entry ends this branch only; other saved alternatives
                        // remain on the backup stack.
                        continue;
                    }
                    // A reduce consumes no input, so the next actions are looked up with the same
                    // token, words[ip].
                    backup.push(ps.reduce(nextState, p, lrt.actions(nextState, words[ps.ip])));
            } else {
                // shift
                int nextState = ps.action() >> 1;
                // A shift consumes words[ip], so the next actions use words[ip + 1]; the input
                // must end with the EOF terminal, or this index runs past the array before an
                // accept is reached.
                backup.push(ps.shift(nextState, lrt.actions(nextState, words[ps.ip + 1])));
            }
        }
        // Reached once every alternative has been tried, which makes the iterator report no
        // further trees.
        return null;
    }

    /**
     * Rebuilds the tree from a rightmost derivation: productions come off the stack in the reverse
     * order they were reduced, and children are handled right to left, so each nonterminal takes
     * the next production popped. This consumes the stack.
     */
    static Node rightMostDerivationToTree(Stack derivation) {
        Production p = (Production) derivation.pop();
        Node u = new Node(p.lhs());
        List rhs = p.rhs();
        for (int i = rhs.size() - 1; i >= 0; i--) {
            Symbol s = (Symbol) rhs.get(i);
            Node v;
            if (s.isTerminal()) {
                v = new Node(s);
            } else {
                v = rightMostDerivationToTree(derivation);
            }
            // Children are visited right to left, so prepending puts them back into left-to-right
            // order.
            u.prependChild(v);
        }
        return u;
    }

    public static void main(String [] args) {
        LRParser lrp = null;
        Reader       input = null;
        PrintWriter output = null;
        String       outputFormat = "treg";
        boolean onlyCountTrees = false;
        boolean indentTregs = false;
        int nthTree = -1;
        int numTrees = Integer.MAX_VALUE;

        try {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equals("-i")) {
                    // -i <filename>: input filename
                    input = new FileReader(args[++i]);
                } else if (arg.equals("-g")) {
                    // -g: load grammar
                    lrp = new LRParser(args[++i]);
                } else if (arg.equals("-G")) {
                    // -G: load pre-compiled table
                    try (FileInputStream fis = new FileInputStream(args[++i]);
                         ObjectInputStream ois = new ObjectInputStream(fis)) {
                        LRTable lrt = (LRTable) ois.readObject();
                        lrp = new LRParser(lrt);
                    }
                } else if (arg.equals("-o")) {
                    // -o <filename>: output filename
                    output = new PrintWriter(new FileWriter(args[++i]));
                } else if (arg.equals("-t")) {
                    // -t <format>: output tree format (treg (default) or dot)
                    String val = args[++i];
                    if (!val.equals("dot") && !val.equals("treg")) {
                        throw new RuntimeException("unknown tree format: " + val);
                    }
                    outputFormat = val;
                } else if (arg.equals("-s")) {
                    // -s <sentence>: the sentence to be parsed
                    input = new StringReader(args[++i]);
                } else if (arg.equals("-a")) {
                    // -a: print all parse trees
                    numTrees = Integer.MAX_VALUE;
                } else if (arg.equals("-c")) {
                    // -c: count parse trees
                    onlyCountTrees = true;
                } else if (arg.equals("-n") || arg.equals("-f")) {
                    // -n <number> output only the <number>'th tree
                    // -f <number>: print only the first <number> trees
                    int n = Integer.parseInt(args[++i]);
                    if (n <= 0) {
                        throw new RuntimeException("number must be positive: " + n);
                    }
                    if (arg.equals("-n")) {
                        nthTree = n;
                    } else {
                        numTrees = n;
                    }
                } else if (arg.equals("-indent")) {
                    indentTregs = true;
                } else if (arg.equals("-?") || arg.equals("-h")) {
                    usage(System.out);
                } else {
                    throw new RuntimeException("unrecognized option: " + arg);
                }
            }
            if (lrp == null) {
                throw new RuntimeException("can't create LRParser: " +
                        "grammar is not specified");
            }
            if (input == null) {
                input = new InputStreamReader(System.in);
            }
            if (output == null) {
                output = new PrintWriter(new OutputStreamWriter(System.out));
            }

            Iterator it = lrp.parse(input);
            if (onlyCountTrees) {
                int c = 0;
                while (it.hasNext()) {
                    ++c;
                    it.next();
                }
                output.println(c);
            } else if (nthTree >= 0) {
                for (int i = 0; it.hasNext(); ) {
                    Node tree = (Node) it.next();
                    // -n counts from 1, so i is incremented before the comparison.
                    if (++i == nthTree) {
                        if (outputFormat.equals("treg")) {
                            output.println(tree.toTreg(indentTregs));
                        } else {
                            output.println(tree.toDot());
                        }
                        break;
                    }
                }
            } else {
                int i = 0;
                if (outputFormat.equals("treg")) {
                    output.println("(\"{forest}\"");
                    while (i < numTrees && it.hasNext()) {
                        Node tree = (Node) it.next();
                        output.println(tree.toTreg(indentTregs));
                        ++i;
                    }
                    output.println(")");
                } else {
                    while (i < numTrees && it.hasNext()) {
                        Node tree = (Node) it.next();
                        output.println(tree.toDot());
                        ++i;
                    }
                }
            }
            output.flush();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            usage(System.err);
        }
    }

    static void usage(PrintStream os) {
        String s =
"\nBacktracking LR parser." +
"\nUsage: java LRParser <-g|-G> <filename> [OPTION]...\n" +
"\n" +
"  -g <filename>    grammar specification file\n" +
"  -G <filename>    pre-compiled LR parsing table\n" +
" [-s <sentence>]   sentence to be parsed\n" +
" [-i <filename>]   file with sentence to be parsed (default: STDIN,\n" +
"                   if -s is also not specified)\n" +
" [-o <filename>]   where to store the parse trees (default: STDOUT)\n" +
" [-t <format>]     tree format: one of {\"dot\", \"treg\"} (default: treg)\n" +
" [-c]              only count the parse trees and print out the result\n" +
" [-n <number>]     output only the n-th parse tree (first tree has index 1)\n" +
" [-f <number>]     output the first n parse trees\n" +
" [-a]              output all parse trees (default)\n" +
" [-indent]         indent tregs (default is false)\n" +
" [-? | -h]         print this info and exit\n";
        os.println(s);
        os.flush();
        // Always exits the JVM with status 1, even for -h, so parsing never continues after usage
        // is printed.
        System.exit(1);
    }
}
