/*
 * Holds one operand and one unary operator as a tree node, and the operand is its only child. Its
 * Java type, its print strings and the visitor method it reaches are all delegated to the
 * operator.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

/**
 * A unary operator expression
 *
 */
public class UnaryOperatorExpression extends ExpressionBase
    implements OperatorExpression {

    private Expression expression_;
    private UnaryOperator operator_;

    public UnaryOperatorExpression(Expression expression,
        UnaryOperator operator) {
        expression_ = expression;
        operator_ = operator;
    }

    public Expression getExpression() {
        return expression_;
    }

    public boolean isOperatorExpression() {
        return true;
    }

    public Operator getOperator() {
        return operator_;
    }

    public String getJavaType() {
        // Computed on each call by the operator's per-expression method, which skips the
        // operand-type check that the Vector overload performs.
        return operator_.getResultType(expression_);
    }

    public void accept(Visitor visitor) {
        // the operator picks the visitor method to call
        operator_.acceptOperatorExpression(visitor, this);
    }

    public ListIterator getChildren(int traversalType) {
        Vector children = new Vector();
        children.add(expression_);
        return children.listIterator();
    }

    public Iterator getPrintStrings() {
        // The operand is wrapped in a one-element Vector to match the operator's Vector-based
        // signature.
        Vector expressions = new Vector();
        expressions.add(expression_);
        return operator_.getPrintStrings(expressions);
    }

    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof UnaryOperatorExpression) {
            UnaryOperatorExpression otherExpr =
                (UnaryOperatorExpression)other;
            equal = (expression_.equals(otherExpr.expression_) &&
                operator_.equals(otherExpr.operator_));
        }
        return equal;
    }
}
