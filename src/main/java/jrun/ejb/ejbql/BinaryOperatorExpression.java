/*
 * Holds one binary operator with its two operand expressions and lets the operator drive typing,
 * printing and visitor dispatch. Operand order is kept as given, so first is always the left side
 * and second the right.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

/**
 * A binary operator expression.
 */
public class BinaryOperatorExpression extends ExpressionBase implements OperatorExpression {

    private Expression firstExpression_;

    private Expression secondExpression_;

    private BinaryOperator operator_;

    /**
     * Constructs a new operator expression for the given operator and the
     * two expressions it applies to.
     * 
     * @param firstExpression
     *            the first expression that the operator applies to.
     * @param secondExpression
     *            the second expression that the operator applies to.
     * @param operator
     *            the operator.
     */
    public BinaryOperatorExpression(Expression firstExpression, Expression secondExpression, BinaryOperator operator) {
        firstExpression_ = firstExpression;
        secondExpression_ = secondExpression;
        operator_ = operator;
    }

    public boolean isOperatorExpression() {
        return true;
    }

    public Operator getOperator() {
        return operator_;
    }

    public Expression getFirstExpression() {
        return firstExpression_;
    }

    public Expression getSecondExpression() {
        return secondExpression_;
    }

    public String getJavaType() {
        // Uses the two-argument getResultType, which does not re-check operand types. For example,
        // an Add over an int and a long reports long.
        return operator_.getResultType(firstExpression_, secondExpression_);
    }

    public void accept(Visitor visitor) {
        // The operator picks the visitor callback: IN and NOT IN go to visitInExpression, = and <>
        // to visitComparisonExpression, and MEMBER OF to visitMemberOfExpression.
        operator_.acceptOperatorExpression(visitor, this);
    }

    /**
     * traversalType is not consulted, and the children always come back as first then second.
     */
    public ListIterator getChildren(int traversalType) {
        Vector children = new Vector();
        children.add(firstExpression_);
        children.add(secondExpression_);
        return children.listIterator();
    }

    public Iterator getPrintStrings() {
        Vector expressions = new Vector();
        expressions.add(firstExpression_);
        expressions.add(secondExpression_);

        // BinaryOperator.getPrintStrings returns only the operator token, such as <>, and leaves
        // out the operands.
        return operator_.getPrintStrings(expressions);
    }

    public boolean equals(Object other) {
        boolean equal = false;

        if (other instanceof BinaryOperatorExpression) {
            BinaryOperatorExpression otherExpr = (BinaryOperatorExpression) other;

            equal = firstExpression_.equals(otherExpr.firstExpression_)
                    && secondExpression_.equals(otherExpr.secondExpression_) && operator_.equals(otherExpr.operator_);
        }

        return equal;
    }
}
