/*
 * Expression node for a long literal: it keeps the primitive value, boxes it as a Long, reports
 * "long" as its Java type and writes the number as decimal text for display and SQL, so 42 becomes
 * "42".
 */
package jrun.ejb.ejbql;

public class ExactLongNumericLiteral extends ExpressionBase implements Literal {

  private long literal_;

  public ExactLongNumericLiteral(long literal) {
    literal_ = literal;
  }

  public Object getLiteral() {
    return(new Long(literal_));
  }

  public String getJavaType() {
    return(long.class.getName());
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
    // Only other long literals take part, and they are equal when their values match.
    if (other instanceof ExactLongNumericLiteral) {
      ExactLongNumericLiteral otherLiteral = (ExactLongNumericLiteral) other;
      equal= literal_==otherLiteral.literal_;
    }
    return(equal);
  }
}
