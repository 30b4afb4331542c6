/*
 * Contract for query operators: checking a list of operands, deriving the result type, supplying
 * print keywords, routing visitors for the expressions built on them, and reporting arity and
 * function form.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.Vector;

public interface Operator extends Element
{
	public abstract void acceptOperatorExpression(Visitor visitor, OperatorExpression operatorExpr);
	
	public abstract boolean operatesOn(Vector expressions);
	
	public abstract String getResultType(Vector expressions);
	
	public abstract Iterator getPrintStrings(Vector expressions);
	
	public abstract boolean isUnary();
	
	public abstract boolean isBinary();
	
	public abstract boolean isNary();
	
	public abstract boolean isFunction();
}
