/*
 * Holds the single condition expression of a WHERE clause; accept dispatches to visitWhereClause,
 * and getChildren returns a fresh one-element list whatever the traversal type.
 */
package jrun.ejb.ejbql;

import java.util.ListIterator;
import java.util.Vector;

/**
 * This class represents the WHERE clause in an EJB QL query.
 *
 */
public class WhereClause implements Clause
{
    private Expression expression_;

    public WhereClause(Expression expression)
    {
	this.expression_ = expression;
    }

    public void accept(Visitor visitor)
    {
	visitor.visitWhereClause(this);
    }

    public ListIterator getChildren(int traversalType)
    {
	Vector children = new Vector();
	children.add(expression_);
	return children.listIterator();
    }

    /**
     * Equality rests on the expressions' equals; anything not a WhereClause, null included, is
     * unequal.
     */
    public boolean equals(Object other)
    {
	boolean equal = false;
	if (other instanceof WhereClause)
	{
	    WhereClause otherWhere = (WhereClause) other;
	    equal = expression_.equals(otherWhere.expression_);
	}
	return equal;
    }
}
