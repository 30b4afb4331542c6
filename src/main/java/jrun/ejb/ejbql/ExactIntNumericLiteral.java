/*
 * Expression node for an int literal in a query: it keeps the primitive value, boxes it as an
 * Integer on request, reports "int" as its Java type and writes the value as decimal text for both
 * display and SQL.
 */
package jrun.ejb.ejbql;

/**
 * ExactIntNumericLiteral represents an int numeric literal in an ejbql query.
 *
 */
public class ExactIntNumericLiteral extends ExpressionBase implements Literal {

  private int literal_;

  public ExactIntNumericLiteral(int literal) {
    literal_ = literal;
  }

  public Object getLiteral() {
    return(new Integer(literal_));
  }

  public String getJavaType() {
    return(int.class.getName());
  }

  // implementation of Element interface

  public void accept(Visitor visitor) {
    visitor.visitLiteral(this);
  }

  public String toString() {
    return(literal_+"");
  }

  public String toSql() {
    return(toString());
  }

  public boolean equals(Object other) {
    boolean equal= false;
    if (other instanceof ExactIntNumericLiteral) {
      ExactIntNumericLiteral otherLiteral = (ExactIntNumericLiteral) other;
      // Only the int value is compared, so an int literal never equals a long literal of the same
      // value.
      equal= literal_==otherLiteral.literal_;
    }
    return(equal);
  }
}
