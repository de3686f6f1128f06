package tomato;

/** A token read by a Lexer: the terminal's name and code, and the text it was read from. */
public interface Token
{
    CharSequence content();

    int code();

    /**
     * At end of input this is Grammar.ID_EOF_SYMBOL, with the eof symbol's code.
     */
    String name();
}
