/*
 * Token holding a name, a content string and an integer code; the two-argument constructor reuses
 * the name as content, so ("if", 5) has content "if".
 */
package tomato;

/** Default Token. */
public class BasicToken
    implements Token
{
    protected String _name;
    protected String _content;
    protected int _code;

    public BasicToken(String name, int code)
    {
        this(name, name, code);
    }

    public BasicToken(String name, String content, int code)
    {
        _name = name;
        _content = content;
        _code = code;
    }

    public CharSequence content()
    {
	return _content;
    }

    public String name()
    {
        return _name;
    }

    public int code()
    {
	return _code;
    }

    public String toString()
    {
        return "BasicToken[" + _name + ";" + _content + ";" + _code + "]";
    }
}
