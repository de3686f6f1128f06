/*
 * Checks the table builders and the command-line output of LRTableBuilder.main. table compiles a
 * grammar string and builds its table with the builder class named by the string. main appends -o
 * and a temporary file to the arguments and reads that file back, because LRTableBuilder.main
 * closes whatever it writes to. The tests compare conflicts across LR0, SLR1 and LR1 builders,
 * then check the XML, XHTML, goto-graph and handler-source output.
 */
package tomato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LRTableBuilderTest {

    @TempDir
    Path dir;

    /** Runs LRTableBuilder.main with -o, as main closes its output, and returns what it wrote. */
    String main(String... args) throws Exception {
        Path out = dir.resolve("out");
        // copyOf leaves two null slots at the end, and the next two lines fill them.
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = "-o";
        all[args.length + 1] = out.toString();
        LRTableBuilder.main(all);
        return Files.readString(out);
    }

    static LRTable table(String grammar, String builder) throws Exception {
        Grammar g = new GrammarBuilder(new StringReader(grammar)).compile();
        return LRTableBuilder.newInstance(g, builder).buildLRTable();
    }

    @Test
    void lr1TableOfTheCalculatorParsesAnExpression() throws Exception {
        LRTable t = table(Files.readString(Path.of("examples/Calc.g")), "tomato.LR1TableBuilder");
        assertFalse(t.hasConflicts());
        CharLexer lexer = new CharLexer(t.grammar());
        lexer.reset(new StringReader("2+3*(4+1)"));
        // Acceptance is shown by parse not throwing; no handler is bound to this grammar, and the
        // result is null.
        assertNull(new Parser(t).parse(lexer));
    }

    @Test
    void slr1LiesBetweenLr0AndLr1() throws Exception {
        // In the slr1 grammar, LR(0) cannot choose after T between shifting plus and reducing E ->
        // T, while FOLLOW(E) = {eof} separates them. In the lr1 grammar, eq is in FOLLOW(R)
        // through L, so SLR still clashes after L. The LR(1) lookahead there is only eof.
        String slr1 = "%\nE -> T plus E | T .\nT -> id .\n";
        String lr1 = "%\nS -> L eq R | R .\nL -> star R | id .\nR -> L .\n";
        assertTrue(table(slr1, "tomato.LR0TableBuilder").hasConflicts());
        assertFalse(table(slr1, null).hasConflicts());
        assertFalse(table(slr1, "tomato.LR1TableBuilder").hasConflicts());
        assertTrue(table(lr1, "tomato.LR0TableBuilder").hasConflicts());
        assertTrue(table(lr1, "tomato.SLR1TableBuilder").hasConflicts());
        assertFalse(table(lr1, "tomato.LR1TableBuilder").hasConflicts());
    }

    @Test
    void mainWritesTheTableAsXmlOrXhtml() throws Exception {
        // Calc yields 24 states with no conflicts.
        assertTrue(main("-i", "examples/Calc.g").startsWith(
                "<lr-table num-states=\"24\" start-state=\"0\" has-conflicts=\"false\">"));
        // The ambiguous grammar's conflict cell lists both the shift and the reduce.
        assertTrue(main("-i", "examples/ambiguous.g", "-f", "html").contains("<td class=\"conflict\">sh3, re0</td>"));
        // Terminals '<' and '&' check that the HTML output escapes them as &lt; and &amp;.
        Path markup = Files.writeString(dir.resolve("markup.g"), "%\nS -> S '<' x | S '&' x | x .\n");
        String page = main("-i", markup.toString(), "-f", "html");
        assertTrue(page.contains("<td>'&lt;'</td>") && page.contains("<td>'&amp;'</td>"), page);
    }

    @Test
    void mainWritesTheGotoGraphAndTheHandlerSource() throws Exception {
        // With -g only kernel items appear, so the start item is shown but the closure item E -> *
        // n is not. -G prints closures too.
        String kernel = main("-i", "examples/ambiguous.g", "-g");
        assertTrue(kernel.contains("[ {super} -> * E ]"));
        assertFalse(kernel.contains("[ E -> * n ]"));
        assertTrue(main("-i", "examples/ambiguous.g", "-G").contains("[ E -> * n ]"));
        Path source = dir.resolve("Calc.java");
        // -c writes the handler source to the given path, as well as the normal output.
        main("-i", "examples/Calc.g", "-c", source.toString());
        assertTrue(Files.readString(source).contains("bindReduceHandler(0, handler);"));
    }
}
