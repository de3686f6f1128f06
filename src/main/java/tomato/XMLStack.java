/*
 * Streams XML to a writer, with push and pop keeping element names on a stack so that pop closes
 * the innermost element. A start tag is left open after its name so attr calls can add to it; the
 * next child, text or end call finishes it. An element ended while still open is written as
 * <name/>. Nested children go on their own lines, tab-indented when indentation is on.
 */
package tomato;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Stack;

public class XMLStack {

  private PrintWriter out;
  /**
   * True while '<name' has been written without its '>'.
   */
  private boolean isElementOpen;
  /**
   * Set by text, so the end tag follows the text on the same line without indentation.
   */
  private boolean hasElementText;
  private boolean isIndenting;
  private int indentLevel;
  private Stack st = new Stack();

  public XMLStack(Writer w, boolean doIndentation) {
    if (w instanceof PrintWriter)
      this.out = (PrintWriter) w;
    else
      this.out = new PrintWriter(w);
    this.isIndenting = doIndentation;
  }

  public void flush() {
    out.flush();
  }

  public XMLStack push(String name) {
    st.push(name);
    return startElement(name);
  }

  public XMLStack pop() {
    return pop(1);
  }

  public XMLStack pop(int count) {
    for (int i = 0; i < count; i++)
      endElement((String) st.pop());
    return this;
  }

  public XMLStack startElement(String name) {
    if (isElementOpen) {
      out.println(">");
      indentLevel++;
    }
    indent();
    out.print("<" + name);
    isElementOpen = true;
    hasElementText = false;
    return this;
  }

  /**
   * Example with indentation: push a, push b, pop, pop writes <a>, then a tab and <b/>, then </a>,
   * each on its own line.
   */
  public XMLStack endElement(String name) {
    if (isElementOpen)
      out.println("/>");
    else {
      if (!hasElementText) {
        indentLevel--;
        indent();
      }
      out.println("</" + name + ">");
    }
    hasElementText = false;
    isElementOpen = false;
    return this;
  }

  public XMLStack attr(String name, int value) {
    return attr(name, Integer.toString(value));
  }

  public XMLStack attr(String name, boolean value) {
    return attr(name, Boolean.toString(value));
  }

  public XMLStack attr(String name, Object value) {
    return attr(name, value.toString());
  }

  /**
   * The value is printed between double quotes exactly as given; this belongs right after
   * startElement or push, while the tag is open.
   */
  public XMLStack attr(String name, String value) {
    out.print(" " + name + "=\"" + value + "\"");
    return this;
  }

  public XMLStack text(String s) {
    if (isElementOpen) {
      out.print(">");
      isElementOpen = false;
      hasElementText = true;
    }
    out.print(s);
    return this;
  }

  private void indent() {
    if (isIndenting)
      for (int i = 0; i < indentLevel; i++)
        out.print('\t');
  }

}
