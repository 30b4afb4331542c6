/*
 * Wraps a float constant from a query as an expression node that reports the primitive float type
 * and boxes its value when asked for the literal.
 */
package jrun.ejb.ejbql;

/**
 * A primitive float literal.
 */
public class ApproxFloatNumericLiteral extends ExpressionBase implements Literal {

    private float literal_;

    /**
     * Constructs a new approximate float-numeric literal.
     * 
     * @param literal
     *            the literal.
     */
    public ApproxFloatNumericLiteral(float literal) {
        literal_ = literal;
    }

    public Object getLiteral() {
        return new Float(literal_);
    }

    public String getJavaType() {
        return float.class.getName();
    }

    public String toString() {
        // String concatenation uses Float.toString, so 1e10f prints as 1.0E10, and toSql reuses
        // that text.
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

        if (other instanceof ApproxFloatNumericLiteral) {
            ApproxFloatNumericLiteral otherLiteral = (ApproxFloatNumericLiteral) other;
            // Primitive == means a NaN literal never equals itself, while 0.0f and -0.0f compare
            // equal.
            equal = literal_ == otherLiteral.literal_;
        }

        return equal;
    }
}
