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

    @Test
    void slr1LiesBetweenLr0AndLr1() throws Exception {
        String slr1 = "%\nE -> T plus E | T .\nT -> id .\n";
        String lr1 = "%\nS -> L eq R | R .\nL -> star R | id .\nR -> L .\n";
        assertTrue(table(slr1, "tomato.LR0TableBuilder").hasConflicts());
        assertFalse(table(slr1, null).hasConflicts());
        assertFalse(table(slr1, "tomato.LR1TableBuilder").hasConflicts());
        assertTrue(table(lr1, "tomato.LR0TableBuilder").hasConflicts());
        assertTrue(table(lr1, "tomato.SLR1TableBuilder").hasConflicts());
        assertFalse(table(lr1, "tomato.LR1TableBuilder").hasConflicts());
    }
}
