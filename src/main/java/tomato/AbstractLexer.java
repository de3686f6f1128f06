package tomato;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Iterator;

/** Implementation of common Lexer functionality, minus nextToken(). */
public abstract class AbstractLexer
    implements Lexer, Iterable<Token>
{
    private PushbackReader _in;
    private Token _t;
    private int _lineNum;
    private int _pos; // number of chars read so far
    private final int _la;

    protected AbstractLexer(int lookahead)
    {
        _la = lookahead;
    }

    public int getCharPos()
    {
        return _pos;
    }

    public int getLineNum()
    {
        return _lineNum;
    }

    public Iterator<Token> iterator()
    {
        return this;
    }

    protected abstract Token nextToken();

    public boolean reset(Reader reader)
    {
        _lineNum = 1;
        _pos = 0;
        _in = new PushbackReader(reader, _la);
        _t = nextToken();
        return true;
    }

    public Token current()
    {
        return _t;
    }

    public boolean hasNext()
    {
        // this isn't really a perfect implementation of the iterator interface;
        // _t is initially the value of the first token, not a null-value,
        // so there's no way to test for a "lexer not started yet" state.
        return _t != null;
    }

    public Token next()
    {
        // this isn't really a perfect implementation of the iterator interface;
        // _t is initially the value of the first token, not a null-value,
        // so there's no way to test for a "lexer not started yet" state.
        Token t = _t;
        _t = nextToken();
        return t;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    protected int read()
    {
        try
        {
            int c = _in.read();
            if (c == '\n')
            {
                _lineNum++;
            }
            if (c != -1)
            {
                _pos++;
            }
            return c;
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    protected void unread(int c)
    {
        if (c == -1)
        {
            return;
        }
        try
        {
            _in.unread(c);
            if (c == '\n')
            {
                _lineNum--;
            }
            _pos--;
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    protected void skip(int c1)
    {
        int c2;
        do
        {
            c2 = read();
        }
        while (c2 != -1 && c1 != c2);
    }

    /**
       Skip whitespace.
       @return true if non-whitespace was found
    */
    protected boolean skipWhitespace()
    {
        int c;
        do
        {
            c = read();
        }
        while (c != -1 && Character.isWhitespace(c));
        if (c != -1)
        {
            unread(c);
            return true;
        }
        else
        {
            return false;
        }
    }

    protected void skipComments()
    {
        // no comments by default; subclasses may override
    }

    /**
       Skip whitespace and comments.
       @return the next significant char, or -1 at eof
    */
    protected int nextSignificant()
    {
        int pos = _pos;
        while (skipWhitespace())
        {
            skipComments();
            if (pos == _pos)
            {
                return read();
            }
            pos = _pos;
        }
        return -1;
    }

    /**
       Read a character escape.  Backslash has been read.
     */
    protected int readCharEscape()
    {
        int c = this.read();
        if (c == -1)
        {
            throw new RuntimeException("eof,char-escape");
        }
        switch (c)
        {
        case 'n':
            return '\n';
        case 'r':
            return '\r';
        case 't':
            return '\t';
        case 'v':
            return '\u000b'; // vertical tab; Java has no \v escape
        case '\\':
        case '\'':
        case '\"':
        {
            return c;
        }
        default:
            throw new RuntimeException("unknown char escape: \\" + (char)c);
        }
    }
}
