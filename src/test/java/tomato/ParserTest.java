package tomato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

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
            StringBuilder word = new StringBuilder();
            for (; c != -1 && !Character.isWhitespace(c); c = read())
                word.append((char) c);
            return new BasicToken(word.toString(), g.lookupTerminal(word.toString()).code());
        }
    }

    static LRTable ambiguous() throws Exception {
        return LRTable.newInstance(new FileReader("examples/ambiguous.g"));
    }

    @Test
    void tomitaParserPacksEveryTreeFromACallersLexer() throws Exception {
        LRTable table = ambiguous();
        PackedNode forest = new TomitaParser(table).parse(new WordLexer(table.grammar(), "n plus n plus n"));
        assertEquals(2, forest.countTrees());
    }
}
