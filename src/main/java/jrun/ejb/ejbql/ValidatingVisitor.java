package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import jrun.ejb.ejbql.parser.ParseException;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * This class will perform validations on the query.
 * This doesn't do much semantic analysis since the
 * semantic analysis must be done per the type in
 * the particular context of the expression.
 * This engine validates the valid combinations of
 * operators, field types and collations.
 */
public class ValidatingVisitor extends VisitorAdapter
{
    private EjbQLQuery query;
    private List errors;
    private PrintingVisitor printer;
    private boolean foundTypeError;
    private Vector ejbCMPClasses;

    public ValidatingVisitor(EjbQLQuery query)
    {
	// Traversal type 1 is passed to every getChildren call made by this visitor.
	super(1);
	this.query = query;
	this.printer = new PrintingVisitor(this.query);
	this.ejbCMPClasses = new Vector();
	init();
    }

    private void init()
    {
	// collect the EJB names of the CMP 2.0 entity beans in the jar
	EJBJarMetaData ejbJarMetaData = query.getEJBJarMetaData();
	Iterator ejbs = ejbJarMetaData.getEnterpriseBeans();
	Iterator iter = ejbs;

	while(iter.hasNext()) {
	    EJBMetaData next = (EJBMetaData)iter.next();
	    if(next instanceof EntityMetaData) {
		EntityMetaData entity = (EntityMetaData)next;
		// Only container-managed CMP 2.0 entities are collected; session beans and other entities
		// are skipped.
		if(entity.isContainerManaged() && entity.isCMP20()) {
		    ejbCMPClasses.add(next.getEJBName());
		}
	    }
	}
    }

    /**
     * The entry point into the visitor.
     * @param element the element to validate
     * @return a List of Exceptions found during the validation
     */
    public List validate(Element element)
    {
	errors = new Vector();
	foundTypeError = false;
	// Resetting the error list and the type-error flag on each call lets one visitor validate
	// several elements; each call returns a fresh list.
	element.accept(this);
	return errors;
    }

    public void visitQuery(EjbQLQuery query)
    {
	super.visitQuery(query);
    }

    /**
     * Validations for select clause
     * 1) A finder query must select the abstract schema of the
     *    ejb for which it is defined.
     * 2) The SELECT clause return type must match the return
     *    type of the query method.
     */
    public void visitSelectClause(SelectClause selectClause)
    {
	Expression selectExpr = selectClause.getExpression();
	if(query.isFinderQuery()) {
	    AbstractSchemaName abstractSchema = null;
	    if(selectExpr.isIdentificationVar()) {
		abstractSchema = ((IdentificationVar)selectExpr).getAbstractSchemaName();
	    } else if(selectExpr.isNavigationExpression()) {
		NavigationExpression navExpr = (NavigationExpression)selectExpr;
		// A navigation path counts only when it ends in a CMR field; a path ending in a CMP field
		// leaves the schema null and fails the check below.
		abstractSchema = (navExpr.endsInCmrField() ? navExpr.getAbstractSchemaName() : null);
	    }

	    if(abstractSchema == null ||
	       !abstractSchema.equals(query.getAbstractSchemaName())) {
		errors.add(new ParseException("The finder query SELECT clause must have a return type matching the Local or Remote interface of the ejb for which it is defined"));
		// Returning here skips the return type check and the traversal of the select expression,
		// so a bad finder SELECT yields one error.
		return;
	    }
	}
	Class queryMethodReturnType = query.getQueryMethodReturnType();
	// The Java return type must be set before it is read on the next line.
	query.setQueryJavaReturnType();
	String queryReturnType = query.getQueryJavaReturnType();
	
	validateReturnType(queryMethodReturnType, queryReturnType);

	super.visitSelectClause(selectClause);
    }

    public void visitFromClause(FromClause fromClause)
    {
	super.visitFromClause(fromClause);
    }
    
    /**
     * Validate the queries defined return type in the long form defined
     *      org.someEjb1
     * @type queryMethodReturnType - what the query method has defined as
     * @type queryReturnTypeName - string name of the returned type 
     *                              in the ejbql select clause
     * Done only for non-collection types
     */
    private void validateReturnType(Class queryMethodReturnType,
				    String queryReturnTypeName)
    {
	// Only single-value query methods are checked; collection-returning methods pass without
	// error.
	if(query.queryMethodReturnsSingleValue()) {
	    // if the names don't match regardless of the clause ... 
	    String queryMethodReturnTypeName = queryMethodReturnType.getName();
	    if(!queryReturnTypeName.equals(queryMethodReturnTypeName)) {
		boolean valid = false;
		ClassLoader loader = Thread.currentThread().
		    getContextClassLoader();
		try {
		    // A type that cannot be loaded by the thread context class loader counts as a
		    // mismatch.
		    Class queryReturnType = loader.loadClass(queryReturnTypeName);
		    // A subtype of the method's declared return type is accepted, so a differing name
		    // alone is not an error.
		    valid = queryMethodReturnType.isAssignableFrom(queryReturnType);
		} catch(ClassNotFoundException cnfe) {
		    valid = false;
		}
		
		if(!valid) {
		    errors.add(new ParseException("The SELECT clause has a return type that does not match the return type of the select query for which it is defined"));
		}
	    }
	}
    }

    public void visitNavigationExpression(NavigationExpression navigationExpr)
    {
	ListIterator children = navigationExpr.getChildren(getTraversalType());
	// Children alternate after the leading identification variable: operator, then expression, so
	// each loop pass consumes two children.
	IdentificationVar identVar = (IdentificationVar)children.next();
	while(children.hasNext()) {
	    NavigationOperator operator = (NavigationOperator)children.next();
	    Expression expression = (Expression)children.next();

	    // Children are not visited further here, so nested elements of a navigation expression are
	    // never passed to other visit methods by this visitor.
	    if(!operator.operatesOn(expression)) {
		String expressionStr = printer.printToString(navigationExpr);
		errors.add(new ParseException("Illegal use of a navigation operator : "+expressionStr));
	    }
	} 
    }

    public void visitOperatorExpression(OperatorExpression expression)
    {
	Operator operator = expression.getOperator();
	Iterator iterator = expression.getChildren(getTraversalType());
	Vector children = new Vector();
	while (iterator.hasNext())
	{
	    children.add(iterator.next());
	}

	// Children are visited before this expression's own checks, so errors from nested expressions
	// come first in the list.
	super.visitOperatorExpression(expression);

	// IS EMPTY is taken to wrap a navigation expression; that expression is compared with each
	// FROM clause variable's expression, and at most one error is added.
	if (operator.equals(UnaryOperator.IS_EMPTY))
	{
	    UnaryOperatorExpression unaryOpExpr =
		   (UnaryOperatorExpression) expression;
	    NavigationExpression isEmptyExpr =
		   (NavigationExpression) unaryOpExpr.getExpression();
	    FromClause fromClause = query.getFromClause();
	    for (Iterator identVars = fromClause.getIdentVars();
		identVars.hasNext(); )
	    {
		IdentificationVar next = (IdentificationVar) identVars.next();
		if (isEmptyExpr.equals(next.getExpression())) {
		    String expressionStr = printer.printToString(isEmptyExpr);
		    errors.add(new ParseException("The collection " +
			"designated in an IS EMPTY expression must not appear "+
			"in the FROM clause : " + expressionStr));
		    break;
		} // if
	    } // for
	} // if

	// Only the first operator type error is reported; once one is found, the operand checks of all
	// later operator expressions in this validation are skipped.
	if (foundTypeError)
	{
	    return;
	}

	// Checked against the children collected before the traversal, so the operand list is the one
	// this expression had on entry.
	if (!operator.operatesOn(children))
	{
	    foundTypeError = true;

	    String expressionStr = printer.printToString(expression);
	    errors.add(new ParseException("Invalid type for expression " +
		expressionStr));
	}
    }
}
