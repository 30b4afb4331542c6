/*
 * Models a path expression such as o.customer.name as an alternating list: identification
 * variable, navigation operator, field, operator, field. The two adders enforce this alternation.
 * The accessors read the ends of the path: the first item is the root variable, and the last is
 * the CMP or CMR field that sets the Java type and the field names and, for a relationship, the
 * target abstract schema.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import jrun.ejb.metadata.EntityMetaData;

public class NavigationExpression extends ExpressionBase
{

	/**
	 * Items alternate expression, operator, expression. A complete path ends with an expression,
	 * so its size is odd.
	 */
	private LinkedList navigationItems_;

	public NavigationExpression()
	{
		navigationItems_ = new LinkedList();
	}

	public boolean isNavigationExpression()
	{
		return true;
	}

	public void addExpression(Expression expression)
	{
		// Rejects two expressions in a row, e.g. adding a field directly after another field
		// throws.
		if (navigationItems_.size() > 0 && navigationItems_.getLast() instanceof Expression)
		{
			throw new IllegalArgumentException();
		} 
		else
		{
			navigationItems_.add(expression);
			return;
		}
	}

	public void addOperator(NavigationOperator navigationOp)
	{
		// An operator may not start the path or follow another operator.
		if (navigationItems_.size() == 0 || navigationItems_.getLast() instanceof NavigationOperator)
		{
			throw new IllegalArgumentException();
		} 
		else
		{
			navigationItems_.add(navigationOp);
			return;
		}
	}

	public int size()
	{
		return navigationItems_.size();
	}

	public String getJavaType()
	{
		// Asks the final operator for the type, and a navigation operator passes the last field's
		// own type through.
		Expression lastExpression = getLastExpression();
		UnaryOperator lastOperator = getLastOperator();
		return lastOperator.getResultType(lastExpression);
	}

	public boolean hasMultipleNavigations()
	{
		// The path o.a has 3 items, so any larger size, such as 5 for o.a.b, means at least two
		// navigation steps.
		return navigationItems_.size() > 3;
	}

	public IdentificationVar getFirstExpression()
	{
		return (IdentificationVar) navigationItems_.getFirst();
	}

	public NavigationOperator getLastOperator()
	{
		// The operator sits just before the last item: in [o, ., a] it is at index 3 - 2 = 1.
		int indexOfLastOperator = navigationItems_.size() - 2;
		return (NavigationOperator) navigationItems_.get(indexOfLastOperator);
	}

	public Symbol getLastExpression()
	{
		return (Symbol) navigationItems_.getLast();
	}

	public Iterator getFieldNames()
	{
		Symbol symbol = getLastExpression();
		Iterator fieldNames;
		// Any symbol that is not a CMP field is cast to a CMR field.
		if (symbol.isCmpField())
		{
			fieldNames = ((CmpField) symbol).getFieldNames();
		} 
		else
		{
			fieldNames = ((CmrField) symbol).getFieldNames();
		}
		return fieldNames;
	}

	public boolean endsInCmrField()
	{
		return getLastExpression().isCmrField();
	}

	public AbstractSchemaName getAbstractSchemaName()
	{
		if (!endsInCmrField())
		{
			throw new IllegalStateException("Abstract schema not defined for nav. exprs ending in cmp field");
		} 
		else
		{
			// Builds a new schema name on each call from the relationship's target entity
			// metadata.
			EntityMetaData sinkPersDesc = getLastExpressionCmr().getSinkEntityMetaData();
			return new AbstractSchemaName(sinkPersDesc);
		}
	}

	public CmrField getLastExpressionCmr()
	{
		return (CmrField) getLastExpression();
	}

	public boolean endsInCmpField()
	{
		return getLastExpression().isCmpField();
	}

	public CmpField getLastExpressionCmp()
	{
		return (CmpField) getLastExpression();
	}

	public void accept(Visitor visitor)
	{
		visitor.visitNavigationExpression(this);
	}

	public ListIterator getChildren(int traversalType)
	{
		// Returns a shallow copy of the items, so visitors can walk them without changing the
		// path.
		List clone = (List) navigationItems_.clone();
		return clone.listIterator();
	}

	public int hashCode()
	{
		// Uses only the root variable's name, so all paths from the same root hash alike; an empty
		// path hashes to 1.
		return navigationItems_.size() <= 0 ? 1 : getFirstExpression().getName().hashCode();
	}

	public boolean equals(Object other)
	{
		boolean equal = false;
		if (other instanceof NavigationExpression)
		{
			NavigationExpression otherExpr = (NavigationExpression) other;
			if (navigationItems_.size() == otherExpr.navigationItems_.size())
			{
				int numExpr = navigationItems_.size();
				equal = true;
				for (int eIndex = 0; eIndex < numExpr; eIndex++)
				{
					Object mine = navigationItems_.get(eIndex);
					Object yours = otherExpr.navigationItems_.get(eIndex);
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

	public void removeLastExpression()
	{
		// Drops the last field and the operator before it, so o.a.b becomes o.a. On a one-item
		// path only the root is removed.
		navigationItems_.removeLast();
		if (!navigationItems_.isEmpty())
		{
			navigationItems_.removeLast();
		}
	}

	public Object clone()
	{
		// Re-adds each item through the checking adders, so the copy keeps the same alternation.
		// The items themselves are shared, not copied.
		NavigationExpression obj = new NavigationExpression();
		java.util.Iterator iter = navigationItems_.iterator();
		do
		{
			if (!iter.hasNext())
			{
				break;
			}
			Object element = iter.next();
			if (element instanceof Expression)
			{
				obj.addExpression((Expression) element);
			} 
			else
			{
				obj.addOperator((NavigationOperator) element);
			}
		} while (true);
		return obj;
	}
}
