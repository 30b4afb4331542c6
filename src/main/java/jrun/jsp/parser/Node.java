package jrun.jsp.parser;

/**
 * A node of the parse tree: a parent and an ordered list of children.
 */
public interface Node {

  public void jjtOpen();

  public void jjtClose();

  public void jjtSetParent(Node n);
  public Node jjtGetParent();

  /**
   * Adds n as the child at index i.
   */
  public void jjtAddChild(Node n, int i);

  /**
   * i counts from 0, like the index given to jjtAddChild.
   */
  public Node jjtGetChild(int i);

  public int jjtGetNumChildren();
}
