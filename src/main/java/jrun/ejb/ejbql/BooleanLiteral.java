/*
 * Represents a boolean constant as an expression node of primitive boolean type that the visitor
 * handles as a literal.
 */
package jrun.ejb.ejbql;

/**
 * A boolean literal.
 */
public class BooleanLiteral extends ExpressionBase implements Literal {

    private boolean literal_;

    /**
     * Constructs a new boolean-literal.
     * 
     * @param literal
     *            the literal.
     */
    public BooleanLiteral(boolean literal) {
        literal_ = literal;
    }

    public Object getLiteral() {
        return new Boolean(literal_);
    }

    public String getJavaType() {
        return boolean.class.getName();
    }

    public void accept(Visitor visitor) {
        visitor.visitLiteral(this);
    }

    public String toString() {
        return literal_ + "";
    }

    public String toSql() {
        // The SQL form is numeric, so true prints as 1 and false as 0, while toString gives true
        // or false.
        return literal_ ? "1" : "0";
    }

    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof BooleanLiteral) {
            BooleanLiteral otherLiteral = (BooleanLiteral) other;
            equal = literal_ == otherLiteral.literal_;
        }
        return equal;
    }
}
