/*
 * Base for expression nodes: every type test answers false, so a subclass overrides only the tests
 * that describe it, and getChildren gives leaves no children; getJavaType and accept are left to
 * subclasses.
 */
package jrun.ejb.ejbql;

import java.util.ListIterator;
import java.util.Vector;

/**
* Class ExpressionBase is the base class for all Expresion implementations.
**/

public abstract class ExpressionBase implements Expression {

  public boolean isIdentificationVar(){
    return false;
  }

	public boolean isNavigationExpression(){
		return false;
	}

  public boolean isOperatorExpression() {
    return false;
  }

  public boolean isCmrField(){
    return false;
  }

  public boolean isCmpField(){
    return false;
  }
	
	public boolean isInputParam(){
		return false;
	}

  // implementation of Element interface

  public ListIterator getChildren(int traversalType) {
    // A fresh empty iterator is returned on every call, whatever traversalType is.
    return(new Vector().listIterator());
  }

  public abstract String getJavaType();

  public abstract void accept(Visitor visitor);

}
