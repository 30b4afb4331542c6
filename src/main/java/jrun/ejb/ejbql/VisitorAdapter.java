/*
 * Supplies default behaviour for every Visitor method, so subclasses override only the nodes they
 * care about. Container nodes descend through visitElements, which fetches each element's children
 * in the stored traversal order and calls accept on each, bouncing control between element and
 * visitor until the tree is walked. The seven specialized operator-expression visits all route to
 * visitOperatorExpression, making it the single hook for operator handling.
 */
package jrun.ejb.ejbql;

import java.util.ListIterator;

/**
 * This class defines the default visitor for the elements of an EjbQL query
 */
public abstract class VisitorAdapter implements Visitor
{
    /**
     * Fixed at construction and passed unchanged to every getChildren call, so one visitor walks
     * the whole tree in a single order.
     */
    private int traversalType_;

    protected VisitorAdapter(int traversalType)
    {
	traversalType_ = traversalType;
    }

    public void visitQuery(EjbQLQuery query)
    {
	visitElements(query);
    }

    public void visitIdentificationVar(IdentificationVar identVar)
    {
	visitElements(identVar);
    }

    public void visitNavigationExpression(NavigationExpression
	   navigationExpr)
    {
	visitElements(navigationExpr);
    }

    public void visitWhereClause(WhereClause whereClause)
    {
	visitElements(whereClause);
    }

    public void visitSelectClause(SelectClause selectClause)
    {
	visitElements(selectClause);
    }

    public void visitFromClause(FromClause fromClause)
    {
	visitElements(fromClause);
    }

    /**
     * Overriding visitOperatorExpression therefore also covers IN expressions and the six sibling
     * kinds below, unless those are overridden separately.
     */
    public void visitInExpression(OperatorExpression expression)
    {
	visitOperatorExpression(expression);
    }

    public void visitLikeExpression(OperatorExpression expression)
    {
	visitOperatorExpression(expression);
    }

    public void visitNullComparisonExpression(OperatorExpression expression)
    {
	visitOperatorExpression(expression);
    }

    public void visitBetweenExpression(OperatorExpression expression)
    {
	visitOperatorExpression(expression);
    }

    public void visitEmptyCollectionExpression(OperatorExpression expression)
    {
	visitOperatorExpression(expression);
    }

    public void visitMemberOfExpression(OperatorExpression expression)
    {
	visitOperatorExpression(expression);
    }

    public void visitComparisonExpression(OperatorExpression expression)
    {
	visitOperatorExpression(expression);
    }

    public void visitOperatorExpression(OperatorExpression expression)
    {
	visitElements(expression);
    }

    public void visitLiteral(Literal literal)
    {
	visitElements(literal);
    }

    public void visitSymbol(Symbol symbol)
    {
	visitElements(symbol);
    }

    public void visitOperator(Operator operator)
    {
	visitElements(operator);
    }

    protected int getTraversalType()
    {
	return traversalType_;
    }

    /**
     * A subclass override that calls neither super nor this method leaves that node's subtree
     * unvisited.
     */
    protected void visitElements(Element element)
    {
	ListIterator elements = element.getChildren(traversalType_);
	while (elements.hasNext())
	{
	    Element next = (Element) elements.next();
	    next.accept(this);
	}
    }
}
