/*
 * Exercises the deterministic Parser, the TomitaParser that builds a packed parse forest, and
 * LRParser with its command line. Input comes through CharLexer, whole-word strings or raw
 * terminal codes. WordLexer shows what a caller's lexer supplies: tokens that carry a grammar
 * terminal's code, then one token for the end-of-file symbol. The tests check accepted and
 * rejected input, tree counts and printed trees, and reduce handlers set directly on productions.
 */
package tomato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParserTest {

    /** A caller's own lexer: one BasicToken per blank-separated terminal name, then {eof}. */
    static class WordLexer extends AbstractLexer {
        private final Grammar g;

        WordLexer(Grammar g, String words) {
            super(1);
            this.g = g;
            reset(new StringReader(words));
        }

        protected Token nextToken() {
            int c = nextSignificant();
            if (c == -1)
                return new BasicToken(Grammar.ID_EOF_SYMBOL, g.eofSymbol().code());
            // Each token's name is the word and its code is that terminal's code, so every word
            // must name a terminal of the grammar.
            StringBuilder word = new StringBuilder();
            // The whitespace that ends a word is read and dropped; the next call resumes through
            // nextSignificant.
            for (; c != -1 && !Character.isWhitespace(c); c = read())
                word.append((char) c);
            return new BasicToken(word.toString(), g.lookupTerminal(word.toString()).code());
        }
    }

    @Test
    void bothParsersReadACallersLexer() throws Exception {
        LRTable table = LRTable.newInstance(new FileReader("examples/ambiguous.g"));
        // n plus n plus n groups as (n plus n) plus n or as n plus (n plus n), so the forest holds
        // 2 trees.
        PackedNode forest = new TomitaParser(table).parse(new WordLexer(table.grammar(), "n plus n plus n"));
        assertEquals(2, forest.countTrees());
        // Input that ends early gives null here instead of an exception.
        assertNull(new TomitaParser(table).parse(new WordLexer(table.grammar(), "n plus")));
        assertNull(new Parser(table).parse(new WordLexer(table.grammar(), "n plus n plus n")));
    }

    @Test
    void parserRejectsASyntaxErrorAndACharacterTheGrammarLacks() throws Exception {
        LRTable table = LRTable.newInstance(new FileReader("examples/Calc.g"));
        CharLexer lexer = new CharLexer(table.grammar());
        // The same lexer is reset for each input. In 2+*3 an operator stands where an operand is
        // needed, while in 2x the character x matches no terminal of the grammar.
        lexer.reset(new StringReader("2+*3"));
        assertThrows(ParseException.class, () -> new Parser(table).parse(lexer));
        lexer.reset(new StringReader("2x"));
        assertThrows(IllegalTokenException.class, () -> new Parser(table).parse(lexer));
    }

    @Test
    void lrParserEnumeratesEveryTree() throws Exception {
        // LRParser reads the grammar file and terminal names separated by blanks, and returns an
        // iterator over whole trees.
        Iterator trees = new LRParser("examples/ambiguous.g").parse("n plus n plus n");
        Set<String> tregs = new HashSet<String>();
        while (trees.hasNext())
            tregs.add(((Node) trees.next()).toTreg(false));
        // The two treg strings are the right-nested and the left-nested grouping.
        assertEquals(Set.of("(\"E\" (\"E\" (\"n\" ))(\"plus\" )(\"E\" (\"E\" (\"n\" ))(\"plus\" )(\"E\" (\"n\" ))))",
                "(\"E\" (\"E\" (\"E\" (\"n\" ))(\"plus\" )(\"E\" (\"n\" )))(\"plus\" )(\"E\" (\"n\" )))"), tregs);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new LRParser("examples/ambiguous.g").parse("n times n"));
        assertEquals("Not a valid terminal: times", e.getMessage());
    }

    @Test
    void lrParserMainCountsAndPrintsTreesFromASavedTable(@TempDir Path dir) throws Exception {
        String table = dir.resolve("ambiguous.tbl").toString(), out = dir.resolve("out").toString();
        // The table is saved in binary form and loaded back with -G. With -c, LRParser prints only
        // the tree count, 2.
        LRTableBuilder.main(new String[] {"-i", "examples/ambiguous.g", "-f", "bin", "-o", table});
        LRParser.main(new String[] {"-G", table, "-s", "n plus n plus n", "-c", "-o", out});
        assertEquals("2", Files.readString(Path.of(out)).trim());
        // With -t dot the tree is printed as a graph whose edges appear as from -> to lines.
        LRParser.main(new String[] {"-G", table, "-s", "n plus n plus n", "-n", "2", "-t", "dot", "-o", out});
        String dot = Files.readString(Path.of(out));
        assertTrue(dot.startsWith("digraph tree {"));
        assertTrue(dot.contains("1 -> 2\n2 -> 3\n"));
    }

    @Test
    void parseOnlineRunsTheReduceHandlers() throws Exception {
        LRParser parser = new LRParser("examples/ambiguous.g");
        Grammar g = parser.grammar();
        // Production 0's handler joins the values of its first and third right-hand-side symbols,
        // so the output shows the grouping. The input is terminal codes ending with the eof code,
        // and (n+(n+n)) is the right-nested tree.
        g.production(0).setReduceHandler(args -> "(" + args[0] + "+" + args[2] + ")");
        g.production(1).setReduceHandler(args -> "n");
        int n = g.lookupTerminal("n").code(), plus = g.lookupTerminal("plus").code();
        assertEquals("(n+(n+n))", parser.__parseOnline(List.of(n, plus, n, plus, n, g.eofSymbol().code())));
    }
}
