/*
 * Default operator behaviour plus the type tables that operators use to check operands. The static
 * block fills the type-name constants from Java class objects and builds ordered lists of numeric,
 * boolean and date type names. The type helpers match an expression's getJavaType string against
 * these names. Defaults report no arity, no function form and no children, send expressions to the
 * generic visitor method, and compare operators by identity.
 */
package jrun.ejb.ejbql;

import java.util.ListIterator;
import java.util.Vector;

public abstract class OperatorBase implements Operator {
	/**
	 * Ordered from narrowest to widest, with the object name before the primitive name for each
	 * kind; hasSmallerNumericType depends on this order.
	 */
	private static Vector numericTypes_ = new Vector();
	private static Vector booleanTypes_ = new Vector();
	private static Vector dateTypes_ = new Vector();
	protected static final String STRING_TYPE_NAME;
	protected static final String BOOLEAN_OBJECT_TYPE_NAME;
	protected static final String BOOLEAN_PRIMITIVE_TYPE_NAME;
	protected static final String INTEGER_OBJECT_TYPE_NAME;
	protected static final String INTEGER_PRIMITIVE_TYPE_NAME;
	protected static final String LONG_OBJECT_TYPE_NAME;
	protected static final String LONG_PRIMITIVE_TYPE_NAME;
	protected static final String FLOAT_OBJECT_TYPE_NAME;
	protected static final String FLOAT_PRIMITIVE_TYPE_NAME;
	protected static final String DOUBLE_OBJECT_TYPE_NAME;
	protected static final String DOUBLE_PRIMITIVE_TYPE_NAME;
	protected static final String DATE_JAVA_UTIL_TYPE_NAME;
	protected static final String DATE_JAVA_SQL_TYPE_NAME;
	protected static final String TIME_JAVA_SQL_TYPE_NAME;
	protected static final String TIMESTAMP_JAVA_SQL_TYPE_NAME;

	/**
	 * Compares positions in the numeric list: int (index 5) against java.lang.Long (index 6) gives
	 * 5 < 6, true. A type not in the list has index -1 and so counts as smaller than any listed
	 * type. The object form ranks just below its primitive, so java.lang.Long counts as smaller
	 * than long.
	 */
	protected static boolean hasSmallerNumericType(Expression expr, String arithmeticType) {
		String exprType = expr.getJavaType();
		return numericTypes_.indexOf(exprType) < numericTypes_.indexOf(arithmeticType);
	}

	protected static boolean hasNumericType(Expression expr) {
		return numericTypes_.contains(expr.getJavaType());
	}

	protected static boolean hasBooleanType(Expression expr) {
		return booleanTypes_.contains(expr.getJavaType());
	}

	/**
	 * Only java.lang.String matches; char and Character do not.
	 */
	protected static boolean hasStringType(Expression expr) {
		return expr.getJavaType().equals(STRING_TYPE_NAME);
	}

	protected static boolean hasIntegerType(Expression expr) {
		return expr.getJavaType().equals(INTEGER_OBJECT_TYPE_NAME)
				|| expr.getJavaType().equals(INTEGER_PRIMITIVE_TYPE_NAME);
	}

	protected static boolean hasLongType(Expression expr) {
		return expr.getJavaType().equals(LONG_OBJECT_TYPE_NAME) || expr.getJavaType().equals(LONG_PRIMITIVE_TYPE_NAME);
	}

	protected static boolean hasFloatType(Expression expr) {
		return expr.getJavaType().equals(FLOAT_OBJECT_TYPE_NAME) || expr.getJavaType().equals(FLOAT_PRIMITIVE_TYPE_NAME);
	}

	protected static boolean hasDoubleType(Expression expr) {
		return expr.getJavaType().equals(DOUBLE_OBJECT_TYPE_NAME)
				|| expr.getJavaType().equals(DOUBLE_PRIMITIVE_TYPE_NAME);
	}

	protected static boolean hasDateType(Expression expr) {
		return dateTypes_.contains(expr.getJavaType());
	}

	public void accept(Visitor visitor) {
		visitor.visitOperator(this);
	}

	/**
	 * Default dispatch for operator expressions; LIKE and BETWEEN override it with their own visit
	 * methods.
	 */
	public void acceptOperatorExpression(Visitor visitor, OperatorExpression operatorExpr) {
		visitor.visitOperatorExpression(operatorExpr);
	}

	/**
	 * Operators are leaves in a traversal, so each call returns a new empty iterator.
	 */
	public ListIterator getChildren(int traversalType) {
		return (new Vector()).listIterator();
	}

	public boolean isUnary() {
		return false;
	}

	public boolean isBinary() {
		return false;
	}

	public boolean isNary() {
		return false;
	}

	public boolean isFunction() {
		return false;
	}

	/**
	 * Identity only: two distinct instances of the same subclass are unequal, so operator checks
	 * work only against the shared static constants.
	 */
	public boolean equals(Object other) {
		boolean equal = false;
		if (other instanceof OperatorBase) {
			OperatorBase otherOperator = (OperatorBase) other;
			equal = this == otherOperator;
		}
		return equal;
	}

	static {
		// Names come from Class.getName, so primitives read as "int" and wrappers as
		// "java.lang.Integer". These are the strings that getJavaType results are compared
		// against.
		STRING_TYPE_NAME = java.lang.String.class.getName();
		BOOLEAN_OBJECT_TYPE_NAME = java.lang.Boolean.class.getName();
		BOOLEAN_PRIMITIVE_TYPE_NAME = Boolean.TYPE.getName();
		INTEGER_OBJECT_TYPE_NAME = java.lang.Integer.class.getName();
		INTEGER_PRIMITIVE_TYPE_NAME = Integer.TYPE.getName();
		LONG_OBJECT_TYPE_NAME = java.lang.Long.class.getName();
		LONG_PRIMITIVE_TYPE_NAME = Long.TYPE.getName();
		FLOAT_OBJECT_TYPE_NAME = java.lang.Float.class.getName();
		FLOAT_PRIMITIVE_TYPE_NAME = Float.TYPE.getName();
		DOUBLE_OBJECT_TYPE_NAME = java.lang.Double.class.getName();
		DOUBLE_PRIMITIVE_TYPE_NAME = Double.TYPE.getName();
		DATE_JAVA_UTIL_TYPE_NAME = java.util.Date.class.getName();
		DATE_JAVA_SQL_TYPE_NAME = java.sql.Date.class.getName();
		TIME_JAVA_SQL_TYPE_NAME = java.sql.Time.class.getName();
		TIMESTAMP_JAVA_SQL_TYPE_NAME = java.sql.Timestamp.class.getName();
		numericTypes_.add(java.lang.Byte.class.getName());
		numericTypes_.add(Byte.TYPE.getName());
		numericTypes_.add(java.lang.Short.class.getName());
		numericTypes_.add(Short.TYPE.getName());
		numericTypes_.add(INTEGER_OBJECT_TYPE_NAME);
		numericTypes_.add(INTEGER_PRIMITIVE_TYPE_NAME);
		numericTypes_.add(LONG_OBJECT_TYPE_NAME);
		numericTypes_.add(LONG_PRIMITIVE_TYPE_NAME);
		numericTypes_.add(FLOAT_OBJECT_TYPE_NAME);
		numericTypes_.add(FLOAT_PRIMITIVE_TYPE_NAME);
		numericTypes_.add(DOUBLE_OBJECT_TYPE_NAME);
		numericTypes_.add(DOUBLE_PRIMITIVE_TYPE_NAME);
		booleanTypes_.add(BOOLEAN_OBJECT_TYPE_NAME);
		booleanTypes_.add(BOOLEAN_PRIMITIVE_TYPE_NAME);
		dateTypes_.add(DATE_JAVA_UTIL_TYPE_NAME);
		dateTypes_.add(DATE_JAVA_SQL_TYPE_NAME);
		dateTypes_.add(TIME_JAVA_SQL_TYPE_NAME);
		dateTypes_.add(TIMESTAMP_JAVA_SQL_TYPE_NAME);
	}
}
