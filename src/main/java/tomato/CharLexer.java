package tomato;

import java.io.IOException;
import java.io.Reader;

/**
 * Lexer that turns each input character into one token, looking it up among terminals named
 * "__CHAR_" plus the decimal character code, and returns a token for the grammar's eof symbol at
 * end of input. reset must be called before current or next, because it reads the first character
 * so that current() already holds the first token.
 */
public class CharLexer
    implements Lexer
{
    Grammar _g;
    Token _current;
    Reader _reader;
    int _lineNum;
    int _charPos;
    Token[] _charToTokenMap;
    Token _eof;

    public CharLexer(Grammar g)
    {
        setGrammar(g);
    }

    protected void setGrammar(Grammar g)
    {
        _g = g;
        // The array has Character.MAX_VALUE slots, so codes 0 to 0xFFFE fit; a terminal for 0xFFFF
        // takes the else branch and throws.
        _charToTokenMap = new Token[Character.MAX_VALUE];

        Iterable<Terminal> terms = new IterableAdapter(g.terminals());
        for (Terminal term : terms)
        {
            // terminal names are like "__CHAR_nn"

            String s = term.string();
            if (s.startsWith("__CHAR_"))
            {
                String t = s.substring("__CHAR_".length());
                // For example, "__CHAR_65" maps the character 'A' to that terminal.
                int charCode = Integer.parseInt(t);
                if (charCode < Character.MAX_VALUE)
                {
                    _charToTokenMap[charCode] = new CharToken((char)charCode, term);
                }
                else
                {
                    throw new RuntimeException("can't handle this terminal: " + term);
                }
            }
            else if (!s.equals("{eof}"))
            {
                throw new RuntimeException("can't handle this terminal: " + term);
            }
        }
        // The eof token's content is the eof terminal's own string.
        _eof = new CharToken(g.eofSymbol());
    }

    public void reset(Reader reader)
    {
        _lineNum = 1;
        _charPos = 0;
        _reader = reader;
        next(); // prime the pump..the first token is loaded.
    }
    
    public int lineNumber()
    {
        return _lineNum;
    }
    
    public int charPos()
    {
        return _charPos;
    }
    
    public Token current()
    {
        return _current;
    }
   
    public void remove()
    {
        // silently ignore
    }
    
    public boolean hasNext()
    {
        if (_current==null)
        {
            return false;
        }
        // hasNext is unusual here; it's false if the current token is the eof token
        return _current != _eof;
    }
    
    public Token next()
    {
        int c = read();
        if (c==-1)
        {
            _current = _eof;
        }
        else
        {
            // Characters with no terminal leave null here, which the check below turns into an
            // IllegalTokenException showing the character and its hex code.
            _current = _charToTokenMap[c];
        }
        if (_current==null)
        {
            throw new IllegalTokenException(String.format("'%c' [0x%x]", c, c));
        }
        return _current;
    }

    private int read()
    {        
        try {
            int c = _reader.read();
            // A newline bumps the line count and resets charPos to 1; every other result,
            // including -1 at end of input, adds one to charPos.
            if (c=='\n')
            {
                _lineNum++;
                _charPos = 1;
            }
            else
            {
                _charPos++;
            }
            return c;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pairs the one-character text with its terminal; code and name are taken from the terminal.
     */
    static class CharToken
        implements Token
    {
        String _c;
        Terminal _t;

        CharToken(Terminal t)
        {
            _c = t.string();
            _t = t;
        }

        CharToken(char c, Terminal t)
        {
            _c = new String(new char[] { c });
            _t = t;
        }
        
        public CharSequence content()
        {
            return _c;
        }
        
        public int code()
        {
            return _t.code();
        }
        
        public String name()
        {
            return _t.string();
        }
        
        public String toString()
        {
            return _c;
        }

        /**
         * The hash comes from the content only; equals is not overridden, so equality stays
         * identity.
         */
        public int hashCode()
        {
            return _c.hashCode();
        }
    }
}
