package jrun.jsp.parser;

/**
 * A piece of the page read by the parser: its kind from JSPParserConstants, its text and where it
 * begins and ends (lines and columns start at 1).
 */
public class Token {
  public int kind;
  /**
   * The end is the position of the last character itself, not the one after it.
   */
  public int beginLine, beginColumn, endLine, endColumn;
  public String image;
  /**
   * The token read right after this one. JSPParser links each new token here.
   */
  public Token next;

  public Token(int kind, String image) {
    this.kind = kind;
    this.image = image;
  }

  public String toString() {
    return image;
  }
}
