/*
 * Defines the EJB-QL binary operators as shared singleton instances and decides, for a pair of
 * operand expressions, whether an operator applies, what Java type it yields and what token prints
 * for it. Each operator subclass supplies operatesOn and doGetPrintString, and the Vector
 * overloads check arity and operand types before delegating to the two-expression forms. Type
 * checks rely on inherited helpers such as hasNumericType, while entity comparisons go through
 * abstract schema names and, for input parameters, through loading the bean's interfaces and
 * testing assignability. Comparison, IN and MEMBER OF yield the Boolean object type name,
 * arithmetic uses numeric promotion and CONCAT yields a String.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.Vector;

import jrun.ejb.metadata.EntityMetaData;

/**
 * A binary operator.
 */
public abstract class BinaryOperator extends OperatorBase {

    public static final boolean debug = true;

    /**
     * The IN operator for String.
     */
    public static final BinaryOperator IN_STRINGS = new InStrings(false);

    /**
     * The NOT IN operator for Strings.
     */
    public static final BinaryOperator NOT_IN_STRINGS = new InStrings(true);

    /**
     * The = operator.
     */
    public static final BinaryOperator EQUAL = new Equal(false);

    /**
     * The <> operator.
     */
    public static final BinaryOperator NOT_EQUAL = new Equal(true);

    /**
     * The &gt; operator.
     */
    public static final BinaryOperator GREATER_THAN = new GreaterThan();

    /**
     * The &gt;= operator.
     */
    public static final BinaryOperator GREATER_THAN_OR_EQUAL = new GreaterThanOrEqual();

    /**
     * The &lt;= operator.
     */
    public static final BinaryOperator LESS_THAN_OR_EQUAL = new LessThanOrEqual();

    /**
     * The &lt; operator.
     */
    public static final BinaryOperator LESS_THAN = new LessThan();

    /**
     * The + operator.
     */
    public static final BinaryOperator ADD = new Add();

    /**
     * The - operator.
     */
    public static final BinaryOperator SUBTRACT = new Subtract();

    /**
     * The * operator.
     */
    public static final BinaryOperator MULTIPLY = new Multiply();

    /**
     * The / operator.
     */
    public static final BinaryOperator DIVIDE = new Divide();

    /**
     * The CONCAT function
     */
    public static final BinaryOperator CONCAT = new Concat();

    /**
     * The member of operator.
     */
    public static final BinaryOperator MEMBER_OF = new MemberOf(false);

    /**
     * The not member of operator.
     */
    public static final BinaryOperator NOT_MEMBER_OF = new MemberOf(true);

    /**
     * The operator that modifies a navigation expression so that it returns a
     * single field of a entity bean.
     */
    public static final BinaryOperator SELECT_FIELD = new SelectField();

    public boolean isBinary() {
        return true;
    }

    /**
     * Takes the first element as the left operand and the last as the right. Any size other than
     * two throws IllegalArgumentException before a type check runs.
     */
    public boolean operatesOn(Vector expressions) {
        if (expressions.size() != 2) {
            throw new IllegalArgumentException("Wrong arity");
        }

        return operatesOn(((Expression) expressions.firstElement()), (Expression) expressions.lastElement());
    }

    public abstract boolean operatesOn(Expression firstExpression, Expression secondExpression);

    /**
     * Validates the operands first, so an unsupported pair throws IllegalArgumentException instead
     * of returning a type. The two-argument form below skips that check.
     */
    public String getResultType(Vector expressions) {
        if (!operatesOn(expressions)) {
            throw new IllegalArgumentException("Wrong expr type");
        }

        return getResultType(((Expression) expressions.firstElement()), (Expression) expressions.lastElement());
    }

    /**
     * This default serves the comparison, IN and MEMBER OF operators. The arithmetic operators and
     * CONCAT override it.
     */
    public String getResultType(Expression firstExpr, Expression secondExpr) {
        return BOOLEAN_OBJECT_TYPE_NAME;
    }

    /**
     * Applies binary numeric promotion by testing the widest type first: any double operand gives
     * double, otherwise any float gives float, otherwise any long gives long, otherwise int. For
     * example, int + long yields long, and long * float yields float.
     */
    protected String getBinaryPromotionType(Expression firstExpr, Expression secondExpr) {
        String result = null;

        if (hasDoubleType(firstExpr) || hasDoubleType(secondExpr)) {
            result = DOUBLE_PRIMITIVE_TYPE_NAME;
        } else if (hasFloatType(firstExpr) || hasFloatType(secondExpr)) {
            result = FLOAT_PRIMITIVE_TYPE_NAME;
        } else if (hasLongType(firstExpr) || hasLongType(secondExpr)) {
            result = LONG_PRIMITIVE_TYPE_NAME;
        } else {
            result = INTEGER_PRIMITIVE_TYPE_NAME;
        }

        return result;
    }

    /**
     * The operand list is ignored. The iterator holds exactly one string, the operator token, such
     * as NOT IN.
     */
    public Iterator getPrintStrings(Vector expressions) {
        Vector printStrings = new Vector();
        printStrings.add(doGetPrintString());
        return printStrings.iterator();
    }

    protected abstract String doGetPrintString();

    /**
     * Decides whether an input parameter's class can stand for the given entity. It tries the
     * bean's local interface first, then the remote one if the local check did not succeed. Each
     * interface is loaded by name through the parameter class's own class loader and must be
     * assignable from the parameter class. A ClassNotFoundException just leaves the result false
     * for that interface.
     */
    private static boolean validInputParamComparison(InputParam inputParam, AbstractSchemaName abstractSchema) {
        boolean valid = false;

        EntityMetaData ejbMetaData = abstractSchema.getEntityMetaData();
        Class paramClass = inputParam.getParamClass();
        ClassLoader classLoader = paramClass.getClassLoader();

        if (ejbMetaData.isLocalInterfacesSupported()) {
            String localClassName = ejbMetaData.getLocal();
            Class localClass = null;
            try {
                localClass = classLoader.loadClass(localClassName);
                valid = localClass.isAssignableFrom(paramClass);
            } catch (ClassNotFoundException cnfe) {
            }
        }

        if (!valid && ejbMetaData.isRemoteInterfacesSupported()) {
            String remoteClassName = ejbMetaData.getRemote();
            Class remoteClass = null;
            try {
                remoteClass = classLoader.loadClass(remoteClassName);
                valid = remoteClass.isAssignableFrom(paramClass);
            } catch (ClassNotFoundException cnfe) {
            }
        }

        return valid;

    }

    /**
     * Returns null for any expression that is neither a navigation expression nor an
     * identification variable.
     */
    private static AbstractSchemaName getAbstractSchemaName(Expression expr) {
        AbstractSchemaName abstractSchema = null;

        // a navigation expression has a schema only if it ends in a cmr field;
        // an identification variable always has one
        if (expr.isNavigationExpression()) {
            NavigationExpression navExpr = (NavigationExpression) expr;
            abstractSchema = navExpr.endsInCmrField() ? navExpr.getAbstractSchemaName() : null;
        } else if (expr.isIdentificationVar()) {
            IdentificationVar identVar = (IdentificationVar) expr;
            abstractSchema = identVar.getAbstractSchemaName();
        }

        return abstractSchema;
    }

    /**
     * Checks operand categories in a fixed order: numeric, boolean, string, date, then entity. The
     * first category that either side belongs to decides the answer, and both sides must belong to
     * it. For example, a numeric field compared with a string gives false without trying the later
     * categories.
     */
    private static boolean equalityComparable(Expression firstExpression, Expression secondExpression) {
        boolean result = false;

        // check if both are numeric
        boolean firstExprNumeric = hasNumericType(firstExpression);
        boolean secondExprNumeric = hasNumericType(secondExpression);

        if (firstExprNumeric || secondExprNumeric) {
            result = firstExprNumeric && secondExprNumeric;
        } else {
            boolean firstExprBoolean = hasBooleanType(firstExpression);
            boolean secondExprBoolean = hasBooleanType(secondExpression);

            if (firstExprBoolean || secondExprBoolean) {
                result = firstExprBoolean && secondExprBoolean;
            } else {
                boolean firstExprString = hasStringType(firstExpression);
                boolean secondExprString = hasStringType(secondExpression);

                if (firstExprString || secondExprString) {
                    result = firstExprString && secondExprString;
                } else {
                    boolean firstExprDate = hasDateType(firstExpression);
                    boolean secondExprDate = hasDateType(secondExpression);

                    if (firstExprDate || secondExprDate) {
                        result = firstExprDate && secondExprDate;
                    } else {
                        // Entity case: the left side must resolve to a schema. An input parameter
                        // is handled only on the right side, where it is checked against the left
                        // side's local or remote interface. Otherwise both schemas must be equal
                        // by name.
                        AbstractSchemaName firstExprAbstractSchemaName = getAbstractSchemaName(firstExpression);
                        if (firstExprAbstractSchemaName == null) {
                            result = false;
                        } else {
                            if (secondExpression.isInputParam()) {
                                InputParam inputParam = (InputParam) secondExpression;
                                result = validInputParamComparison(inputParam, firstExprAbstractSchemaName);
                            } else {
                                AbstractSchemaName secondExprAbstractSchemaName = getAbstractSchemaName(secondExpression);

                                if (secondExprAbstractSchemaName != null) {
                                    result = firstExprAbstractSchemaName.equals(secondExprAbstractSchemaName);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Arithmetic and ordering need both operands numeric. Mixing int and double is allowed, and
     * promotion decides the result type.
     */
    private static boolean scalarOperable(Expression firstExpression, Expression secondExpression) {
        return hasNumericType(firstExpression) && hasNumericType(secondExpression);
    }

    /**
     * IN and NOT IN over strings share this class. The not_ flag only selects the printed token
     * here.
     */
    private static class InStrings extends BinaryOperator {

        private boolean not_;

        /**
         * Constructs a new in operator over strings.
         * 
         * @param not
         *            if true this is the NOT IN operator
         */
        public InStrings(boolean not) {
            not_ = not;
        }

        public void acceptOperatorExpression(Visitor visitor, OperatorExpression operatorExpr) {
            visitor.visitInExpression(operatorExpr);
        }

        /**
         * Both operands must be strings, so numbers, dates or entities are rejected.
         */
        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return hasStringType(firstExpression) && hasStringType(secondExpression);
        }

        public String doGetPrintString() {
            return not_ ? "NOT IN" : "IN";
        }
    }

    /**
     * = and <> share this class. Operand checking is the category cascade in equalityComparable,
     * and the visitor sees these as comparison expressions.
     */
    private static class Equal extends BinaryOperator {

        private boolean not_;

        /**
         * Constructs a new equality operator.
         * 
         * @param not
         *            if true this is the not equal operator.
         */
        public Equal(boolean not) {
            not_ = not;
        }

        public void acceptOperatorExpression(Visitor visitor, OperatorExpression operatorExpr) {
            visitor.visitComparisonExpression(operatorExpr);
        }

        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return equalityComparable(firstExpression, secondExpression);
        }

        public String doGetPrintString() {
            return not_ ? "<>" : "=";
        }
    }

    /**
     * Ordering accepts either two numeric operands or two date operands, and rejects strings,
     * booleans and entities. GreaterThanOrEqual, LessThan and LessThanOrEqual below apply the same
     * rule.
     */
    private static class GreaterThan extends BinaryOperator {

        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return scalarOperable(firstExpression, secondExpression)
                    || (hasDateType(firstExpression) && hasDateType(secondExpression));
        }

        public String doGetPrintString() {
            return ">";
        }
    }

    private static class GreaterThanOrEqual extends BinaryOperator {

        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return scalarOperable(firstExpression, secondExpression)
                    || (hasDateType(firstExpression) && hasDateType(secondExpression));
        }

        public String doGetPrintString() {
            return ">=";
        }
    }

    private static class LessThan extends BinaryOperator {

        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return scalarOperable(firstExpression, secondExpression)
                    || (hasDateType(firstExpression) && hasDateType(secondExpression));
        }

        public String doGetPrintString() {
            return "<";
        }
    }

    private static class LessThanOrEqual extends BinaryOperator {

        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return scalarOperable(firstExpression, secondExpression)
                    || (hasDateType(firstExpression) && hasDateType(secondExpression));
        }

        public String doGetPrintString() {
            return "<=";
        }
    }

    /**
     * Accepts only numeric pairs and reports the promoted type, so int + double gives double.
     * Subtract, Multiply and Divide follow the same pattern.
     */
    private static class Add extends BinaryOperator {

        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return scalarOperable(firstExpression, secondExpression);
        }

        public String getResultType(Expression firstExpression, Expression secondExpression) {
            return getBinaryPromotionType(firstExpression, secondExpression);
        }

        public String doGetPrintString() {
            return "+";
        }
    }

    private static class Subtract extends BinaryOperator {

        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return scalarOperable(firstExpression, secondExpression);
        }

        public String getResultType(Expression firstExpression, Expression secondExpression) {
            return getBinaryPromotionType(firstExpression, secondExpression);
        }

        public String doGetPrintString() {
            return "-";
        }
    }

    private static class Multiply extends BinaryOperator {

        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return scalarOperable(firstExpression, secondExpression);
        }

        public String getResultType(Expression firstExpression, Expression secondExpression) {
            return getBinaryPromotionType(firstExpression, secondExpression);
        }

        public String doGetPrintString() {
            return "*";
        }
    }

    private static class Divide extends BinaryOperator {

        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return scalarOperable(firstExpression, secondExpression);
        }

        /**
         * Promotion does not widen for division, so dividing two int operands reports int.
         */
        public String getResultType(Expression firstExpression, Expression secondExpression) {
            return getBinaryPromotionType(firstExpression, secondExpression);
        }

        public String doGetPrintString() {
            return "/";
        }
    }

    /**
     * CONCAT takes two strings and yields the String type name. It flags itself as a function
     * through isFunction.
     */
    private static class Concat extends BinaryOperator {

        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return hasStringType(firstExpression) && hasStringType(secondExpression);
        }

        public String getResultType(Expression firstExpression, Expression secondExpression) {
            return STRING_TYPE_NAME;
        }

        public boolean isFunction() {
            return true;
        }

        public String doGetPrintString() {
            return "CONCAT";
        }
    }

    /**
     * The second operand is cast to NavigationExpression; any other expression type there throws
     * ClassCastException.
     */
    private static class MemberOf extends BinaryOperator {

        private boolean not_;

        /**
         * Constructs a new member of.
         * 
         * @param not
         *            if true this is the not member of.
         */
        public MemberOf(boolean not) {
            not_ = not;
        }

        public void acceptOperatorExpression(Visitor visitor, OperatorExpression operatorExpr) {
            visitor.visitMemberOfExpression(operatorExpr);
        }

        /**
         * An input parameter on the left is checked against the CMR target's local or remote
         * interface rather than by schema name. A left side that resolves to no schema gives
         * false.
         */
        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            boolean result = false;

            NavigationExpression secondNavExpr = (NavigationExpression) secondExpression;

            // The path must end in a CMR field and the left side must resolve to the same schema name.
            if (secondNavExpr.endsInCmrField()) {
                AbstractSchemaName secondSchema = secondNavExpr.getAbstractSchemaName();
                if (firstExpression.isInputParam()) {
                    result = validInputParamComparison((InputParam) firstExpression, secondSchema);
                } else {
                    AbstractSchemaName firstSchema = getAbstractSchemaName(firstExpression);
                    result = firstSchema != null && firstSchema.equals(secondSchema);
                }
            }

            return result;
        }

        public String doGetPrintString() {
            return not_ ? "NOT MEMBER_OF" : "MEMBER_OF";
        }
    }

    /**
     * operatesOn accepts no operand pair, so validation through the Vector overloads throws for
     * this operator.
     */
    private static class SelectField extends BinaryOperator {

        public boolean operatesOn(Expression firstExpression, Expression secondExpression) {
            return false;
        }

        public String doGetPrintString() {
            return "SELECT SINGLE FIELD";
        }
    }
}
