package jrun.ejb.ejbql;

/**
 * This interface defines the contract to be understood by visitors of
 * elements and expressions in an EJB QL expression tree. A visitor will be
 * associated a particular EJB QL query.
 * 
 */
public interface Visitor
{
    public void visitQuery(EjbQLQuery query);

    public void visitWhereClause(WhereClause whereClause);

    public void visitSelectClause(SelectClause selectClause);

    public void visitFromClause(FromClause fromClause);

    public void visitIdentificationVar(IdentificationVar identVar);

    public void visitNavigationExpression(
               NavigationExpression navigationExpr);

    /**
     * The specific operator forms have their own entry points so a visitor can treat them apart
     * from plain operator expressions.
     */
    public void visitInExpression(OperatorExpression expression);

    public void visitLikeExpression(OperatorExpression expression);

    public void visitNullComparisonExpression(OperatorExpression expression);

    public void visitBetweenExpression(OperatorExpression expression);

    public void visitEmptyCollectionExpression(OperatorExpression expression);

    public void visitMemberOfExpression(OperatorExpression expression);

    public void visitComparisonExpression(OperatorExpression expression);

    public void visitOperatorExpression(OperatorExpression expression);

    public void visitLiteral(Literal literal);

    public void visitSymbol(Symbol symbol);

    public void visitOperator(Operator operator);
}
