/*
 * Wraps a constant value as a query literal. Its type is the value's runtime class, and its SQL
 * form is the value's toString text.
 */
package jrun.ejb.ejbql;

public class ObjectLiteral extends ExpressionBase implements Literal {
	private Object literal_;

	public ObjectLiteral(Object literal) {
		literal_ = literal;
	}

	public Object getLiteral() {
		return literal_;
	}

	public String getJavaType() {
		// Requires a non-null value; e.g. Integer 5 gives "java.lang.Integer".
		return literal_.getClass().getName();
	}

	public void accept(Visitor visitor) {
		visitor.visitLiteral(this);
	}

	public String toString() {
		return literal_.toString();
	}

	public String toSql() {
		return toString();
	}

	public boolean equals(Object other) {
		boolean equal = false;
		if (other instanceof ObjectLiteral) {
			ObjectLiteral otherLiteral = (ObjectLiteral) other;
			equal = literal_.equals(otherLiteral.literal_);
		}
		return equal;
	}
}
