/*
 * Checks that the code blocks of a grammar file become a generated handler class whose reduce code
 * runs while parsing. compileHandler writes the handler source into the temporary directory and
 * compiles it into target/test-classes. parse then reads a fresh table from the same grammar file
 * and binds the handler to that table's grammar by class name, so each test compiles a class
 * before it parses with that name.
 */
package tomato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrammarHandlerTest {

    @TempDir
    Path dir;

    /** Generates the handler of a grammar file and compiles it into the test classes. */
    void compileHandler(String grammar, String className) throws Exception {
        Path source = dir.resolve(className + ".java");
        // The try-with-resources closes the writer, so the source file is complete before the
        // compiler reads it.
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(source))) {
            new GrammarBuilder(new FileReader(grammar)).generateGrammarHandler(out);
        }
        // The system compiler returns 0 on success, and the output lands beside the test classes.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
                "--release", "8", "-cp", "target/classes", "-d", "target/test-classes", source.toString()));
    }

    /** Parses the input as tomato.Parser does, with the handler bound by name. */
    static Object parse(String grammar, String className, String input) throws Exception {
        LRTable table = LRTable.newInstance(new FileReader(grammar));
        // Binding targets this table's grammar, so the bound reduce code is what the parser runs.
        GrammarHandler.bind(className, table.grammar());
        CharLexer lexer = new CharLexer(table.grammar());
        lexer.reset(new StringReader(input));
        return new Parser(table).parse(lexer);
    }

    @Test
    void everyCharacterOfARangeRunsItsCodeBlock() throws Exception {
        String grammar = dir.resolve("R.g").toString();
        // A block may follow an alternative, follow a range, or sit on the left-hand side before
        // the arrow. _[0] is the first right-hand-side value.
        Files.writeString(Path.of(grammar), """
                public class R extends tomato.GrammarHandler {
                %
                N -> D { return "digit " + _[0]; } | L | U .
                D -> '0'-'9' .
                L -> 'a'-'c' { return "lower " + _[0]; } .
                U { return "upper " + _[0]; } -> 'A'-'C' .
                %
                }
                """);
        compileHandler(grammar, "R");
        // Both 3 and 9 must reach D's block; the expected text shows that D, which has no block,
        // passes the character up.
        assertEquals("digit 3", parse(grammar, "R", "3"));
        assertEquals("digit 9", parse(grammar, "R", "9"));
        // 'a' runs L's own block and 'B' the block on U's left-hand side, while N passes both up
        // unchanged.
        assertEquals("lower a", parse(grammar, "R", "a"));
        assertEquals("upper B", parse(grammar, "R", "B"));
    }

    @Test
    void generatedCalculatorComputesTheValueAndFindsItsTerminals() throws Exception {
        compileHandler("examples/Calc.g", "Calc");
        // 2+3*(4+1) = 2+3*5 = 17, which requires multiplication to bind tighter than addition and
        // the parentheses to be grouped first.
        assertEquals(17, parse("examples/Calc.g", "Calc", "2+3*(4+1)"));
        Grammar g = new GrammarBuilder(new FileReader("examples/Calc.g")).compile();
        // The nested Terminals class is built from a separately compiled grammar, and its lookup
        // must return that grammar's own terminal object.
        AbstractTerminals terminals = (AbstractTerminals) Class.forName("Calc$Terminals")
                .getConstructor(Grammar.class).newInstance(g);
        assertSame(g.lookupTerminal("__CHAR_43"), terminals.get("__CHAR_43"));
    }
}
