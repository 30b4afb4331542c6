/*
 * An operator node that holds an ordered list of operands and the NaryOperator applied to them.
 * The operator decides the node's Java type, its visitor dispatch and its printed keywords.
 * Operands are added at either end while the node is being built.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

public class NaryOperatorExpression extends ExpressionBase implements OperatorExpression
{

	private Vector expressions_;
	private NaryOperator operator_;

	public NaryOperatorExpression(NaryOperator operator)
	{
		expressions_ = new Vector();
		operator_ = operator;
	}

	public boolean isOperatorExpression()
	{
		return true;
	}

	public Operator getOperator()
	{
		return operator_;
	}

	public void addFirstExpression(Expression expression)
	{
		// Prepending shifts the existing operands, so the order of these calls fixes the positions
		// that operatesOn reads, such as BETWEEN's value at index 0.
		expressions_.insertElementAt(expression, 0);
	}

	public void addLastExpression(Expression expression)
	{
		expressions_.add(expression);
	}

	public String getJavaType()
	{
		// Throws for the boolean operators when the operand types do not fit.
		return operator_.getResultType(expressions_);
	}

	public void accept(Visitor visitor)
	{
		operator_.acceptOperatorExpression(visitor, this);
	}

	public ListIterator getChildren(int traversalType)
	{
		// Returns a shallow copy of the list, so a traversal cannot reorder or remove this node's
		// operands.
		Vector children = (Vector) expressions_.clone();
		return children.listIterator();
	}

	public Iterator getPrintStrings()
	{
		return operator_.getPrintStrings(expressions_);
	}

	public boolean equals(Object other)
	{
		boolean equal = false;
		if (other instanceof NaryOperatorExpression)
		{
			NaryOperatorExpression otherExpr = (NaryOperatorExpression) other;
			// Operators compare by identity, so equal nodes share the same operator constant and
			// have pairwise-equal operands in the same order.
			if (operator_.equals(otherExpr.operator_) && expressions_.size() == otherExpr.expressions_.size())
			{
				int numExpr = expressions_.size();
				equal = true;
				for (int eIndex = 0; eIndex < numExpr; eIndex++)
				{
					Expression mine = (Expression) expressions_.get(eIndex);
					Expression yours = (Expression) otherExpr.expressions_.get(eIndex);
					if (!mine.equals(yours))
					{
						equal = false;
						break;
					}
				}

			}
		}
		return equal;
	}
}
