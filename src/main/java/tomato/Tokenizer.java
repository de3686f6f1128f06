package tomato;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

public class Tokenizer {

  public static final int TT_EOF = -1;
  public static final int TT_UNDEFINED = 0;
  public static final int TT_ID = 1;
  public static final int TT_ARROW = 2;
  public static final int TT_OR = 3;
  public static final int TT_DOT = 4;
  public static final int TT_CHAR = 5;
  public static final int TT_STRING = 6;
  public static final int TT_CODEBLOCK = 7;
  public static final int TT_PERCENT = 8;
  public static final int TT_CHAR_RANGE = 9;
  
  /**
   * Pushback lets the helpers read one character past a token and return it, e.g. the character
   * that ends an identifier or the one after a lone '}' inside a double-brace block.
   */
  private PushbackReader reader;
  private String id;
  private String str;
  private char ch;
  /**
   * The same array is filled by every range token, so a caller that keeps a returned range sees it
   * overwritten by the next one.
   */
  private char[] chRange = new char[2];
  private int ttype;
  /**
   * Current line: it starts at the constructor's startLine and grows for each newline read in
   * whitespace, comments, strings and code blocks.
   */
  private int ln;

  public Tokenizer(Reader reader, int startLine) {
    this.reader = new PushbackReader(reader);
    ttype = TT_UNDEFINED;
    ln = startLine;
  }

  public Tokenizer(Reader reader) {
    this(reader, 1);
  }

  public int nextToken() throws IOException {
    int c = firstSignificant();
    if (c == -1)
      ttype = TT_EOF;
    else if (Character.isJavaIdentifierStart((char) c)) {
      id = readId(c);
      ttype = TT_ID;
    } else if (c == '.')
      ttype = TT_DOT;
    else if (c == '|')
      ttype = TT_OR;
    else if (c == '-')
      if (reader.read() == '>')
        ttype = TT_ARROW;
      else
        ttype = TT_UNDEFINED;
    else if (c == '\'') {
      // read terminal char literal, Java style
      ch = readChar();
      // firstSignificant skips blanks and comments, so 'a' - 'z' with spaces, or split across
      // lines, still forms a range.
      c = firstSignificant();
      if (c == '-') {
        // read char range
        c = firstSignificant();
        // The upper end must be another literal; its opening quote is consumed here and readChar
        // reads the rest.
        if(c != '\'')
          throw new TokenizerException("Incomplete character range");
        chRange[0] = ch;
        chRange[1] = readChar();
        // Equal ends are accepted, e.g. 'x'-'x' is a one-character range.
        if(chRange[0] > chRange[1])
          throw new TokenizerException("Ill-formed character range: From is bigger than To");
        ttype = TT_CHAR_RANGE;
      } else {
        // No range follows, so the looked-ahead character is pushed back for the next call.
        reader.unread(c);
        ttype = TT_CHAR;
      }
    } else if (c == '\"') {
      // read terminal string literal, Java style
      str = readString();
      ttype = TT_STRING;
    } else if (c == '{') {
      // read code block, counting new lines
      str = readCodeBlock();
      ttype = TT_CODEBLOCK;
    } else if (c == '%')
      ttype = TT_PERCENT;
    else
      ttype = TT_UNDEFINED;
    return ttype;
  }

  public String lastId() {
    return id;
  }

  public String lastString() {
    return str;
  }

  public char lastChar() {
    return ch;
  }
  
  public char[] lastCharRange() {
    return chRange;
  }

  public int tokenType() {
    return ttype;
  }

  public int lineNumber() {
    return ln;
  }

  /**
   * Returns the first character that is neither whitespace nor part of a comment, or -1 at end of
   * input. A '/' not followed by '*' is returned itself with the following character pushed back,
   * so nextToken reports it as TT_UNDEFINED.
   */
  private int firstSignificant() throws IOException {
    int c;
    for (;;) {
      while ((c = reader.read()) != -1) {
        if (Character.isWhitespace((char) c)) {
          if (c == '\n')
            ++ln;
          continue;
        }
        if (c == '#') {
          // read single-line comment
          while ((c = reader.read()) != -1)
            if (c == '\n') {
              ++ln;
              break;
            }
          // A '#' comment on the last line with no newline ends the input.
          if (c == -1)
            return c;
          continue;
        }
        if (c == '/') {
          // read C-style multi-line comments.
          // we do not allow nesting comments
          int c1 = reader.read();
          // Captured before the loop, so the error names the line where the comment opened, not
          // where input ran out.
          int startLn = ln;
          if (c1 == '*') {
            // State 1 means the previous char was '*', so the next '/' closes the comment; any
            // other char but '*', a newline too, returns to state 0.
            int state = 0;
            match_comment: for (;;) {
              c = reader.read();
              if (c == '\n') {
                ++ln;
                state = 0;
                continue;
              }
              if (c == -1)
                throw new TokenizerException("Unclosed comment starting at line " + startLn);
              if (state == 0) {
                if (c == '*')
                  state = 1;
              } else if (c == '/')
                break match_comment;
              else if (c != '*')
                state = 0;
            }
            continue;
          } else
            reader.unread(c1);
        }
        // Any other character is significant and ends the scan.
        break;
      }
      return c;
    }
  }

  /**
   * Collects the start character plus the Java identifier-part characters after it; the first
   * character that is not one is pushed back for the next token.
   */
  private String readId(int c) throws IOException {
    StringBuffer sb = new StringBuffer();
    sb.append((char) c);
    while ((c = reader.read()) != -1) {
      if (!Character.isJavaIdentifierPart((char) c)) {
        reader.unread(c);
        break;
      }
      sb.append((char) c);
    }
    return sb.toString();
  }

  /**
   * An inner class, so it reads ln when constructed and prefixes the message with the line current
   * at that moment.
   */
  class TokenizerException extends RuntimeException {
    TokenizerException(String s) {
      super("@line " + ln + ": " + s);
    }
  }
  
  private static boolean isCharInRange(char c, char low, char high) {
    return c >= low && c <= high;
  }
  
  /**
   * Reads exactly four characters after the backslash and 'u', each a hex digit in either case,
   * and returns the character they encode, e.g. 0041 gives 'A'; end of input reads as 0xFFFF,
   * which fails the digit check.
   */
  char readUnicode() throws IOException {
    String err = "bad unicode escape sequence";
    char[] chars = new char[4];
    chars[0] = (char) reader.read();
    chars[1] = (char) reader.read();
    chars[2] = (char) reader.read();
    chars[3] = (char) reader.read();
    for(int i = 0; i < 4; i++) {
      char c = chars[i];
      if(isCharInRange(c, '0', '9' ) || isCharInRange(c, 'A', 'F') || isCharInRange(c, 'a', 'f'));
      else
        throw new TokenizerException(err);
    }
    int codePoint = Integer.valueOf(new String(chars), 16);
    // Code points that Java assigns to no character are rejected.
    if(!Character.isDefined(codePoint))
      throw new TokenizerException(err);
    return (char)codePoint;
  }
  
  /**
   * Called just after a backslash; it accepts only n, r, t, u, backslash and both quote
   * characters, and rejects anything else, end of input included.
   */
  private char readEscape() throws IOException {
    char c = (char) reader.read();
    switch (c) {
      case 'n':
        return '\n';
      case 'r':
        return '\r';
      case 't':
        return '\t';
      case 'u':
        return readUnicode();
      case '\\':
        return '\\';
      case '\'':
        return '\'';
      case '\"':
        return '\"';
      default:
        throw new TokenizerException("unknown escape sequence");
    }
  }

  /**
   * The opening quote is already consumed; this reads one plain or escaped character and needs the
   * closing quote right after it, so 'ab' fails.
   */
  private char readChar() throws IOException {
    int b = reader.read();
    if (b == -1)
      throw new TokenizerException("unterminated character literal");
    char c = (char) b;
    if (c == '\\')
      c = readEscape();
    if (reader.read() != '\'')
      throw new TokenizerException("malformed character literal");
    return c;
  }
  
  /**
   * Reads up to the first unescaped double quote, which is consumed and not kept; an escaped quote
   * is decoded by readEscape and kept, and raw newlines are kept and counted.
   */
  private String readString() throws IOException {
    StringBuilder sb = new StringBuilder();
    int b;
    while ((b = reader.read()) != -1) {
      char c = (char) b;
      if (c == '\"')
        return sb.toString();
      if(c == '\n')
        ln++;
      if(c == '\\')
        c = readEscape();
      sb.append(c);
    }
    throw new TokenizerException("unterminated string literal");
  }
  
  /**
   * With the opening '{' consumed, a second '{' switches to double-brace mode, where only '}}'
   * closes, so single braces may appear in the body: {{ f() { } }} yields ' f() { } '. In single
   * mode the first '}' closes, with no nesting count.
   */
  private String readCodeBlock() throws IOException {
    StringBuilder sb = new StringBuilder();
    int b = reader.read();
    boolean doubleBrackets = false;
    if(b == '{')
      doubleBrackets = true;
    else
      reader.unread(b);
    while ((b = reader.read()) != -1) {
      char c = (char) b;
      if(c == '}') {
        if(!doubleBrackets)
          return sb.toString();
        else {
          // A lone '}' in double mode is kept: the next character is pushed back and the brace is
          // appended below.
          b = reader.read();
          if(b == '}')
            return sb.toString();
          else
            reader.unread(b);
        }
      }
      if(c == '\n')
        ln++;
      sb.append(c);
    }
    throw new TokenizerException("unterminated code-block");
  }

  /**
   * Returns the pushback reader itself, which may still hold a character pushed back after the
   * last token.
   */
  Reader getReader() {
    return reader;
  }

}
