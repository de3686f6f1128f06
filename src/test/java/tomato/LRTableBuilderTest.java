package tomato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class LRTableBuilderTest {

    static LRTable table(String grammar, String builder) throws Exception {
        Grammar g = new GrammarBuilder(new StringReader(grammar)).compile();
        return LRTableBuilder.newInstance(g, builder).buildLRTable();
    }

    @Test
    void lr1TableOfTheCalculatorParsesAnExpression() throws Exception {
        Grammar g = new GrammarBuilder(new FileReader("examples/Calc.g")).compile();
        LRTable t = LRTableBuilder.newInstance(g, "tomato.LR1TableBuilder").buildLRTable();
        assertFalse(t.hasConflicts());
        CharLexer lexer = new CharLexer(g);
        lexer.reset(new StringReader("2+3*(4+1)"));
        assertNull(new Parser(t).parse(lexer));
        lexer.reset(new StringReader("2+*3"));
        assertThrows(ParseException.class, () -> new Parser(t).parse(lexer));
    }
}
