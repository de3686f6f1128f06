package tomato;

import java.util.Iterator;

/** A source of tokens for the parsers; current() is the token being looked at. */
public interface Lexer
    extends Iterator<Token>
{
    /**
     * Iterator's next() moves the stream on; this returns the token under inspection.
     */
    Token current();
}
