/*
 * Identification variable declared over a navigation expression, rather than over an abstract
 * schema: its table name, key field names and abstract schema name are each read from that
 * expression, the first two from its last element.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;

public class CollectionIdentificationVar extends IdentificationVar {

  public CollectionIdentificationVar(String name, NavigationExpression expression) {
    super(name, expression);
  }

  public String getTableName() {
    NavigationExpression navigationExpr = getNavigationExpression();
		Expression lastNavExpr = navigationExpr.getLastExpression();
    return ( (Symbol)lastNavExpr).getTableName();

  }

  public Iterator getFieldNames() {
    NavigationExpression navigationExpr = getNavigationExpression();
		// The cast requires the last navigation step to be a CmrField; the names returned are the
		// primary key fields of the bean at the far end of that relationship.
		CmrField lastNavExpr = (CmrField)navigationExpr.getLastExpression();
    return lastNavExpr.getSinkPrimaryKeyFieldNames();
  }

	public boolean isCollectionIdentVar(){
		return true;
	}

  public NavigationExpression getNavigationExpression() {
    return (NavigationExpression) getExpression();
  }

  public AbstractSchemaName getAbstractSchemaName() {
    return getNavigationExpression().getAbstractSchemaName();
  }

}
