/*
 * Contract for expression nodes built from an operator, exposing that operator and its printed
 * keywords.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;

public interface OperatorExpression extends Expression
{
	Operator getOperator();
	
	Iterator getPrintStrings();
}
