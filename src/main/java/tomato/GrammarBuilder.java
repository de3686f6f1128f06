/*
 * Reads a grammar text, checks it and writes Java source for a grammar handler. The text has three
 * parts: a prologue copied as written, the productions, and an epilogue after a '%' line.
 * readProductions groups the productions by left-hand side, numbers each newly stored one and
 * settles its code block. compile then requires the start symbol to have rules and every
 * non-terminal to be reachable from it before making a Grammar. generateGrammarHandler prints the
 * prologue, a Terminals class and a bindReduceHandlers method keyed by production id, then the
 * epilogue. All of these steps share the productions map, start symbol, prologue and epilogue.
 */
package tomato;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class GrammarBuilder {
    /**
     * Keyed by left-hand side; each set holds all alternatives of that non-terminal.
     */
    private Map<String, Set<Production>> productions = new TreeMap<String, Set<Production>>();
    /**
     * Either set explicitly or taken from the first production added; compile rejects null.
     */
    private String startSymbol;
    private String handlerPrologue;
    private String handlerEpilogue;

    /**
     * A terminal character is named by this prefix plus its decimal code, e.g. 'a' becomes
     * __CHAR_97, which is also usable as a field name in the generated Terminals class.
     */
    public static final String CHAR_PREFIX = "__CHAR_";

    
    public GrammarBuilder() {}
    
    /**
     * Parses the whole text at construction, so compile can be called right away.
     */
    public GrammarBuilder(Reader r) throws IOException {
        readProductions(r);
    }

    
    /**
     * Replaces the right-hand side with a trimmed ComparableArrayList before storing. The first
     * production added fixes the start symbol unless setStartSymbol ran earlier. Callers assign an
     * id only when this returns true, so only productions the map reports as newly added are
     * numbered.
     */
    public boolean addProduction(Production prod) {
        ComparableArrayList cal = new ComparableArrayList(prod.rhs);
        cal.trimToSize();
        prod.rhs = cal;

        if (startSymbol == null) {
            startSymbol = prod.lhs;
        }
        return Algorithms.mapOneToManyInSet(productions, prod.lhs, prod);
    }

    public void setStartSymbol(String s) {
        startSymbol = s;
    }
    
    
    private static class IllegalProductionFormatException extends RuntimeException {
        IllegalProductionFormatException(String s) {
            super(s);
        }
    }
    
    /**
     * One alternative of a rule; id is given by readProductions in order of storing and becomes
     * the binding key in the generated handler.
     */
    static class Production implements Comparable {
        int id; // unique per grammar
        String lhs;
        List<String> rhs = new LinkedList<String>();
        String codeBlock;

        Production(String lhs) {
            this.lhs = lhs;
        }
        
        void clear() {
            rhs.clear();
            codeBlock = null;
        }

        /**
         * Rejects a second block; a null argument leaves the production without one, which is how
         * a missing default block is passed on.
         */
        void setCodeBlock(String cb) {
            if (codeBlock != null)
                throw new RuntimeException("code-block already defined");
            if (cb != null)
                codeBlock = cb.trim();
        }
        
        /**
         * The code block must come last, so any symbol after it is rejected.
         */
        void addToRhs(String s) {
            if (codeBlock != null)
                throw new RuntimeException("code-block needs to be the last part of the production");
            rhs.add(s);
        }

        /**
         * Orders by left-hand side, then by right-hand side; code block and id play no part, so
         * alternatives differing only in their block compare equal.
         */
        public int compareTo(Object obj) {
            Production that = (Production) obj;
            if (this.lhs.equals(that.lhs)) {
                return Algorithms.compareCollectionsFast(this.rhs, that.rhs);
            }
            return this.lhs.compareTo(that.lhs);
        }
    }

    
    /**
     * Lines up to the first whose trimmed text starts with '%' form the prologue, and that marker
     * line is dropped. The tokenizer then reads the same buffered reader, numbering from the next
     * line so that error messages point at the right line. Without a marker, the whole input
     * becomes the prologue.
     */
    public void readProductions(Reader reader) throws IOException {
        BufferedReader r = new BufferedReader(reader);
        StringBuilder sb = new StringBuilder();
        String EOL = System.getProperty("line.separator");
        int linesRead = 0;
        String line;
        
        // Fallback for when the property is absent.
        if (EOL == null) EOL = "\n";
        
        while( (line = r.readLine()) != null) {
            linesRead++;
            if (line.trim().startsWith("%"))
                break;
            sb.append(line).append(EOL);
        }
        handlerPrologue = sb.toString(); 
        sb.delete(0, sb.length());
        
        Tokenizer t = new Tokenizer(r, linesRead+1);
        
        readProductions(t);

        // TT_PERCENT ends the productions section; the rest is the epilogue
        if (t.tokenType() == Tokenizer.TT_PERCENT) {
            // Continues from the tokenizer's reader; this first readLine discards the rest of the
            // line holding the closing '%', and the remaining lines form the epilogue.
            r = new BufferedReader(t.getReader());
            r.readLine();

            while( (line = r.readLine()) != null) {
                sb.append(line).append(EOL);
            }
        }
        // Empty when the productions section ended at end of input.
        handlerEpilogue = sb.toString();
    }

    /**
     * Each rule is an identifier, an optional code block, an arrow, then alternatives separated by
     * TT_OR and ended by TT_DOT. A TT_PERCENT where a rule would start ends the section and stays
     * the current token for the caller. Any failure other than I/O is rethrown as
     * IllegalProductionFormatException carrying the tokenizer's line number.
     */
    public void readProductions(Tokenizer t) throws IOException {
        // Ids restart at 0 for each call and go only to productions not already stored, so they
        // run 0, 1, 2 without gaps.
        int prodId = 0;
        
        try {
            while (t.nextToken() != Tokenizer.TT_EOF) {
                if (t.tokenType() == Tokenizer.TT_PERCENT) break;

                // each rule starts with an identifier for the left-hand side
                if (t.tokenType() != Tokenizer.TT_ID)
                    throw new Exception("|" + t.tokenType() + "|");

                String lhs = t.lastId();
                String defaultCodeBlock = null;

                if (t.nextToken() == Tokenizer.TT_CODEBLOCK) {	// hack for a code block right after a non-terminal acting as the default code-block in all subsequent productions
                    // Used for every alternative of this rule that has no block of its own.
                    defaultCodeBlock = t.lastString();
                    t.nextToken();
                }

                if (t.tokenType() != Tokenizer.TT_ARROW)
                    throw new Exception("|" + t.tokenType() + "|");

                Production prod = new Production(lhs);

                // TT_DOT ends the rule, TT_OR separates alternatives
                loop: while (t.nextToken() != Tokenizer.TT_DOT) {
                    
                    // A range from c to cEnd must form a whole alternative and expands to one
                    // production per character; e.g. 'a' to 'c' gives __CHAR_97, __CHAR_98 and
                    // __CHAR_99, all with the same code block.
                    if(t.tokenType() == Tokenizer.TT_CHAR_RANGE) {
                        if (!prod.rhs.isEmpty())
                            throw new Exception("A character range has to be the only member of a production");
                        
                        char c = t.lastCharRange()[0];
                        char cEnd = t.lastCharRange()[1];
                        // Each production of the range passes its value through unless a block is given.
                        String codeBlock = defaultCodeBlock != null ? defaultCodeBlock : " return _[0]; ";
                        
                        
                        // A block right after the range overrides both defaults for every
                        // character of it.
                        if (t.nextToken() == Tokenizer.TT_CODEBLOCK) {
                            codeBlock = t.lastString();
                            t.nextToken();
                        }
                        // one production per character of the range
                        while (true) {
                            prod.rhs.add(CHAR_PREFIX + ((int) c));
                            prod.setCodeBlock(codeBlock);
                            // The last character's production is not stored here; it stays in prod
                            // so that the TT_DOT exit below or the TT_OR case stores it like any
                            // other alternative.
                            if (c == cEnd)
                                break;
                            if (addProduction(prod))
                                prod.id = prodId++;
                            prod = new Production(lhs);
                            c++;
                        }

                        // After a range only the end of the rule or another alternative may
                        // follow; an OR falls through to the switch, which stores the pending
                        // production.
                        if (t.tokenType() == Tokenizer.TT_DOT) break loop;

                        else if (t.tokenType() != Tokenizer.TT_OR)
                            throw new Exception("A character range has to be the only member of a production");
                    }
                    
                    switch (t.tokenType()) {
                      case Tokenizer.TT_ID:
                        prod.addToRhs(t.lastId());
                        break;

                      case Tokenizer.TT_CHAR:
                        prod.addToRhs(CHAR_PREFIX + ((int) t.lastChar()));
                        break;

                      // A string stands for its characters in order, one terminal each.
                      case Tokenizer.TT_STRING:
                        char[] chars = t.lastString().toCharArray();
                        for (char c : chars)
                            prod.addToRhs(CHAR_PREFIX + ((int) c));
                        break;
                        
                      case Tokenizer.TT_OR:
                        // Finishes the current alternative: its own block wins, then the rule's
                        // default. A lone symbol with neither passes its value through with return
                        // _[0]. Several symbols with no block stay without one and get no handler.
                        if (prod.codeBlock == null)
                            prod.setCodeBlock(defaultCodeBlock);
                        if (prod.codeBlock == null && prod.rhs.size() == 1)
                            prod.setCodeBlock(" return _[0]; ");
                        
                        if (addProduction(prod))
                            prod.id = prodId++;
                        prod = new Production(lhs);
                        break;
                        
                      case Tokenizer.TT_CODEBLOCK:
                        prod.setCodeBlock(t.lastString());
                        break;
                        
                      default:
                        throw new Exception("Unexpected token of type |" + t.tokenType() + "|");
                    }
                }

                // Same finishing steps for the alternative ended by TT_DOT.
                if (prod.codeBlock == null)
                    prod.setCodeBlock(defaultCodeBlock);
                if (prod.codeBlock == null && prod.rhs.size() == 1)
                    prod.setCodeBlock(" return _[0]; ");

                if (addProduction(prod))
                    prod.id = prodId++;
            }

        } catch (IOException e) {
            // I/O errors pass through unwrapped.
            throw e;
        } catch (Exception e) {
            throw new IllegalProductionFormatException("@line " + t.lineNumber() + ": " + e.getMessage());
        }
    }
    
    
    
    /**
     * Same as compile.
     */
    public Grammar buildGrammar() {
        return compile();
    }

    /**
     * Needs a start symbol that has rules. Example: with rules S -> A and B -> x, B is never
     * reached from S and the call fails naming B.
     */
    public Grammar compile() {
        if      (startSymbol == null) throw new IllegalStateException("the start symbol is null");
        else if (productions.get(startSymbol) == null) throw new IllegalStateException("no rule for the start symbol");
        
        Set reachableTerminals = new TreeSet();
        Set reachableNonTerminals = new TreeSet();
        
        closure(startSymbol, reachableTerminals, reachableNonTerminals);
        
        Set unreachableNonTerminals = new TreeSet(productions.keySet());
        unreachableNonTerminals.removeAll(reachableNonTerminals);
        
        if (!unreachableNonTerminals.isEmpty()) {
            throw new RuntimeException("there are unreachable non-terminals: " + unreachableNonTerminals);
        }
        
        // Only terminals reachable from the start symbol are passed on.
        return new Grammar(startSymbol, productions, reachableTerminals);
    }

    
    /**
     * Depth-first walk in which a symbol counts as a non-terminal exactly when it has rules, and
     * anything else as a terminal. Marking s before descending stops recursion on cycles such as E
     * -> E '+' T. productions must contain s: compile checks this for the start symbol, and the
     * containsKey test ensures it for each recursive call.
     */
    private void closure(String s, Set terminals, Set nonTerminals) {
        nonTerminals.add(s);
        Set rhss = productions.get(s);
        for (Iterator rhsIt = rhss.iterator(); rhsIt.hasNext(); ) {
            List rhs = ((Production) rhsIt.next()).rhs;
            for (Iterator sIt = rhs.iterator(); sIt.hasNext(); ) {
                s = (String) sIt.next();
                if (productions.containsKey(s)) {
                    if (!nonTerminals.contains(s))
                        closure(s, terminals, nonTerminals);
                        
                } else {
                    terminals.add(s);
                }
            }
        }
    }

    /**
     * Each distinct code block text becomes one ReduceHandler shared by all productions with
     * exactly that text, bound once per production id; productions without a block get no binding.
     * The terminals here are the right-hand symbols that never appear as a left-hand side, taken
     * over all stored productions.
     */
    public void generateGrammarHandler(PrintWriter out) {
        out.println(handlerPrologue);

        Map<String, List<Production>> handlerMap = new TreeMap<String, List<Production>>();
        Set<String> nonTerminals = new TreeSet<String>();
        Set<String> terminals = new TreeSet<String>();
     
        for (Set<Production> ps : productions.values()) {
            for (Production p : ps) {
                if (p.codeBlock != null && p.codeBlock.length() > 0) {
                    Algorithms.mapOneToManyInList(handlerMap, p.codeBlock, p);
                }
                
                nonTerminals.add(p.lhs);
                for (String symbol : p.rhs) {
                    terminals.add(symbol);
                }
            }
        }
        
        // E.g. E -> E '+' T leaves only __CHAR_43 once E and T are removed as left-hand sides.
        terminals.removeAll(nonTerminals);

        
        // the structure of the terminals static class
        out.println("    public static class Terminals extends tomato.AbstractTerminals {");
        out.println("        public Terminals(tomato.Grammar g) {");
        out.println("            super(g);");
        out.println("        }");
        for (String terminal : terminals) {
            out.println("        public tomato.Terminal " + terminal + ";");
        }
        out.println("    } // end of Terminals");
        out.println();

        out.println("    protected void bindReduceHandlers() {");
        out.println("        tomato.ReduceHandler handler;");

        for (Map.Entry<String, List<Production>> e : handlerMap.entrySet()) {
            out.println();
            out.println("        handler = new tomato.ReduceHandler() {");
            // The block's text is pasted in as the method body and sees the child values as the
            // array _.
            out.println("            public Object execute(Object[] _) {");
            out.println("                " + e.getKey());
            out.println("            }");
            out.println("        };");
            
            for (Production p : e.getValue()) {
                out.println("        // " + p.lhs + " -> " + p.rhs);
                out.println("        bindReduceHandler(" + p.id + ", handler);");
            }
        }
        
        out.println("    }");
        
        out.println(handlerEpilogue);
    }

    
    /**
     * With one argument the grammar is read from that file, otherwise from standard input. compile
     * runs only for its checks, so an invalid grammar fails before any output; the handler source
     * goes to standard output with auto-flush.
     */
    public static void main(String[] args) throws IOException {
        Reader r;
        
        if (args.length == 1) {
            r = new FileReader(args[0]);
        } else {
            r = new InputStreamReader(System.in);
        }
        
        GrammarBuilder gb = new GrammarBuilder(r);
        gb.compile();
        gb.generateGrammarHandler(new PrintWriter(System.out, true));
    }
}
