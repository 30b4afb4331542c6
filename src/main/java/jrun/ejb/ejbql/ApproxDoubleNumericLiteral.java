/*
 * Wraps a double constant from a query as an expression node that reports the primitive double
 * type and boxes its value when asked for the literal.
 */
package jrun.ejb.ejbql;

/**
 * A primitive double literal.
 */
public class ApproxDoubleNumericLiteral extends ExpressionBase implements
        Literal {

    private double literal_;

    /**
     * Constructs a new approximate double-numeric literal
     * 
     * @param literal
     *            the literal.
     */
    public ApproxDoubleNumericLiteral(double literal) {
        literal_ = literal;
    }

    public Object getLiteral() {
        return new Double(literal_);
    }

    public String getJavaType() {
        return double.class.getName();
    }

    public String toString() {
        // String concatenation uses Double.toString, so 1e10 prints as 1.0E10, and toSql returns
        // that same text.
        return literal_ + "";
    }

    public String toSql() {
        return toString();
    }

    public void accept(Visitor visitor) {
        visitor.visitLiteral(this);
    }

    public boolean equals(Object other) {
        boolean equal = false;

        if (other instanceof ApproxDoubleNumericLiteral) {
            ApproxDoubleNumericLiteral otherLiteral = (ApproxDoubleNumericLiteral) other;
            // Primitive == means a NaN literal never equals itself, while 0.0 and -0.0 compare
            // equal.
            equal = literal_ == otherLiteral.literal_;
        }

        return equal;
    }
}
