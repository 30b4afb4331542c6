/*
 * Defines the single-operand operators of EJB QL as shared singleton instances. Each is a private
 * subclass that decides which operand types it accepts, what Java type name it produces and what
 * text it prints as. Callers pass a one-element Vector, and the Vector overloads check the arity
 * and the operand type before delegating to the per-expression abstract methods. A flag set at
 * construction records whether the operator text goes before or after its operand. The IS NULL and
 * IS EMPTY forms reroute visiting to dedicated visitor methods.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.Vector;

/**
 * An EJB QL unary operator
 *
 */
public abstract class UnaryOperator extends OperatorBase {

    /**
     * Each constant is one shared instance, and because the subclasses are private, these fields
     * are the only way to obtain an operator.
     */
    public static final UnaryOperator ESCAPE = new Escape();

    public static final UnaryOperator NOT = new Not();

    public static final UnaryOperator PLUS = new Plus();

    public static final UnaryOperator MINUS = new Minus();

    /**
     * IS NULL and IS NOT NULL share one class, and the boolean picks the printed text; IS EMPTY
     * and IS NOT EMPTY below work the same way.
     */
    public static final UnaryOperator IS_NULL = new IsNull(false);

    public static final UnaryOperator IS_NOT_NULL = new IsNull(true);

    public static final UnaryOperator IS_EMPTY = new IsEmpty(false);

    public static final UnaryOperator IS_NOT_EMPTY = new IsEmpty(true);

    public static final UnaryOperator LENGTH = new Length();

    public static final UnaryOperator ABS = new Abs();

    public static final UnaryOperator SQRT = new Sqrt();

    public static final UnaryOperator SELECT_ALL = new SelectAll();

    // true if operator appears before operand, false otherwise
    private boolean preOperator_;

    public boolean isUnary() {
        return true;
    }

    public boolean operatesOn(Vector expressions) {
        // Arity is checked before the operand type, so an empty or two-element Vector throws
        // IllegalArgumentException rather than returning false.
        if (expressions.size() != 1) {
            throw new IllegalArgumentException("Wrong arity " +
                expressions.size());
        }
        else {
            return operatesOn((Expression)expressions.firstElement());
        }
    }

    public abstract boolean operatesOn(Expression expression);

    public String getResultType(Vector expressions) {
        // Returns a type only for an accepted operand; a rejected one throws instead of yielding
        // null. Because SELECT_ALL accepts nothing, this overload always throws for it.
        if (operatesOn(expressions) == false) {
            throw new IllegalArgumentException("Wrong expr type");
        }
        else {
            return getResultType((Expression)expressions.firstElement());
        }
    }

    public abstract String getResultType(Expression expression);

    public boolean isPreOperator() {
        return preOperator_;
    }

    public boolean isPostOperator() {
        return !isPreOperator();
    }

    /**
     * true prints the operator before its operand, as in NOT x, and false prints it after, as in x
     * IS NULL. The no-argument constructor defaults to before.
     */
    protected UnaryOperator(boolean preOperator) {
        preOperator_ = preOperator;
    }

    protected UnaryOperator() {
        this(true);
    }

    /**
     * The expressions argument is not consulted. The result always holds exactly one print string,
     * which PrintingVisitor reads as the first and only operator text.
     */
    public Iterator getPrintStrings(Vector expressions) {
        Vector printStrings = new Vector();
        printStrings.add(getPrintString());
        return printStrings.iterator();
    }

    public abstract String getPrintString();

    // -----
    // UNARY OPERATOR IMPLEMENTATIONS
    // -----

    private static class Plus extends UnaryOperator {
        public boolean operatesOn(Expression expression) {
            return (hasNumericType(expression));
        }

        public String getResultType(Expression expression) {
            // The int type name is returned when OperatorBase's hasSmallerNumericType check
            // against it holds; otherwise the operand's own Java type passes through unchanged.
            if (hasSmallerNumericType(expression, INTEGER_PRIMITIVE_TYPE_NAME))
            {
                return INTEGER_PRIMITIVE_TYPE_NAME;
            }
            else {
                return expression.getJavaType();
            }
        }

        public String getPrintString() {
            return "+";
        }

        protected Plus() {
            super();
        }
    }

    private static class Minus extends UnaryOperator {
        public boolean operatesOn(Expression expression) {
            return (hasNumericType(expression));
        }

        public String getResultType(Expression expression) {
            // Follows the same rule as Plus: the int type name when the smaller-numeric check
            // holds, and otherwise the operand's own type.
            if (hasSmallerNumericType(expression, INTEGER_PRIMITIVE_TYPE_NAME))
            {
                return INTEGER_PRIMITIVE_TYPE_NAME;
            }
            else {
                return expression.getJavaType();
            }
        }

        public String getPrintString() {
            return "-";
        }

        protected Minus() {
            super();
        }
    }

    private static class Not extends UnaryOperator {
        public boolean operatesOn(Expression expression) {
            return (hasBooleanType(expression));
        }

        public String getResultType(Expression expression) {
            // NOT accepts only operands that pass the boolean check, and it always reports the
            // Boolean object type name rather than a primitive.
            return BOOLEAN_OBJECT_TYPE_NAME;
        }

        public String getPrintString() {
            return "NOT";
        }

        protected Not() {
            super();
        }
    }

    private static class Escape extends UnaryOperator {
        public boolean operatesOn(Expression expression) {
            return (hasStringType(expression));
        }

        public String getResultType(Expression expression) {
            return STRING_TYPE_NAME;
        }

        /**
         * ESCAPE is a pre-operator on a string operand, so it prints as ESCAPE followed by the
         * operand.
         */
        public String getPrintString() {
            return "ESCAPE";
        }

        protected Escape() {
            super();
        }
    }

    private static class IsNull extends UnaryOperator {
        // true if NOT NULL, false otherwise
        private boolean not_;

        /**
         * As a post-operator, PrintingVisitor prints the operand first and then IS NULL or IS NOT
         * NULL.
         */
        public IsNull (boolean not) {
            // post-operator
            super(false);
            not_ = not;
        }

        public void acceptOperatorExpression(Visitor visitor,
            OperatorExpression operatorExpr) {
            // Sends the enclosing expression to visitNullComparisonExpression instead of the
            // general operator-expression path.
            visitor.visitNullComparisonExpression(operatorExpr);
        }

        public boolean operatesOn(Expression expression) {
            // Any operand type is accepted, so getResultType never throws here for a one-element
            // Vector.
            return true;
        }

        public String getResultType(Expression expression) {
            return BOOLEAN_OBJECT_TYPE_NAME;
        }

        public String getPrintString() {
            return (not_ ? "IS NOT NULL" : "IS NULL");
        }
    }

    private static class IsEmpty extends UnaryOperator {
        // true if NOT EMPTY, false otherwise
        private boolean not_;

        public IsEmpty (boolean not) {
            // post-operator
            super(false);
            not_ = not;
        }

        public void acceptOperatorExpression(Visitor visitor,
            OperatorExpression operatorExpr) {
            // Routed to the empty-collection visit. Like IS NULL, it accepts any operand and
            // reports the Boolean object type.
            visitor.visitEmptyCollectionExpression(operatorExpr);
        }

        public boolean operatesOn(Expression expression) {
            return true;
        }

        public String getResultType(Expression expression) {
            return BOOLEAN_OBJECT_TYPE_NAME;
        }

        public String getPrintString() {
            return (not_ ? "IS NOT EMPTY" : "IS EMPTY");
        }
    }

    private static class Length extends UnaryOperator {
        public boolean operatesOn(Expression expression) {
            return (hasStringType(expression));
        }

        public String getResultType(Expression expression) {
            return INTEGER_PRIMITIVE_TYPE_NAME;
        }

        /**
         * Marking LENGTH as a function makes PrintingVisitor print it in call form, (LENGTH(x) ),
         * rather than as a prefix; ABS and SQRT below do the same.
         */
        public boolean isFunction() {
            return true;
        }

        public String getPrintString() {
            return "LENGTH";
        }

        protected Length() {
            super();
        }
    }

    private static class Abs extends UnaryOperator {
        public boolean operatesOn(Expression expression) {
            // Accepts only operands whose Java type string equals one of these three type-name
            // constants, and the result keeps that same type.
            String exprType = expression.getJavaType();
            return (exprType.equals(INTEGER_PRIMITIVE_TYPE_NAME) ||
                exprType.equals(FLOAT_PRIMITIVE_TYPE_NAME) ||
                exprType.equals(DOUBLE_PRIMITIVE_TYPE_NAME));
        }

        public String getResultType(Expression expression) {
            return expression.getJavaType();
        }

        public boolean isFunction() {
            return true;
        }

        public String getPrintString() {
            return "ABS";
        }

        protected Abs() {
            super();
        }
    }

    private static class Sqrt extends UnaryOperator {
        public boolean operatesOn(Expression expression) {
            // Only an operand of the double type-name constant is accepted, and the result is
            // always that double type name.
            return (expression.getJavaType().equals(
                DOUBLE_PRIMITIVE_TYPE_NAME));
        }

        public String getResultType(Expression expression) {
            return DOUBLE_PRIMITIVE_TYPE_NAME;
        }

        public boolean isFunction() {
            return true;
        }

        public String getPrintString() {
            return "SQRT";
        }

        protected Sqrt() {
            super();
        }
    }

    /* 
        Prints as "*"; accepts no operand type.
        */
    private static class SelectAll extends UnaryOperator {
        public boolean operatesOn(Expression expression) {
            // No operand passes, so getResultType(Vector) throws for SELECT_ALL. The
            // per-expression overload below returns the operand's type without checking.
            return false;
        }

        public String getResultType(Expression expression) {
            return expression.getJavaType();
        }

        public String getPrintString() {
            return "*";
        }

        protected SelectAll() {
            super();
        }
    }

}
