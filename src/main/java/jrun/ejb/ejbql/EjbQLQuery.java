/*
 * Root of a parsed EJB QL query: it holds the select, from and where clauses plus the input
 * parameters, and answers questions about the query method from its QueryMetaData. The constructor
 * looks up the query metadata by method name and creates an empty FromClause, and the clauses are
 * then filled through the setters and adders. setQueryJavaReturnType must run after
 * setSelectClause, since it reads the select expression to fill the returned entity and Java
 * return type. Visitors walk the query through accept and getChildren, which toString also uses.
 */
package jrun.ejb.ejbql;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.QueryMetaData;

/**
 * EjbQLQuery represents an ejb ql query and our process of parsing that query results in creating
 * an instance of this class.
 *
 */
public class EjbQLQuery implements Element {

  private EntityMetaData entityMetaData;
	private QueryMetaData queryMetaData;
  private FromClause fromClause;
  private SelectClause selectClause;
  private WhereClause whereClause;
	/**
	 * Input parameters, kept in the order addInputParam was called.
	 */
	private List inputParams = new ArrayList();

	/**
	 * Both stay null until setQueryJavaReturnType runs; returnedEntityMetaData also stays null
	 * when a select method returns a value that is not an entity.
	 */
	private EntityMetaData returnedEntityMetaData = null;
	private String queryJavaReturnType = null;

  /**
   * The select and where clauses start null; the select clause must be set before
   * setQueryJavaReturnType, hasDistinctResults or equals is called.
   */
  public EjbQLQuery(EntityMetaData entityMetaData, String queryMethodName) {
    this.entityMetaData = entityMetaData;
		queryMetaData = entityMetaData.getQuery(queryMethodName);
		if (queryMetaData == null){
			System.out.println("uh oh");
		}
    this.fromClause = new FromClause();
    selectClause = null;
    whereClause = null;

  }

  /**
   * Return the abstract schema name for this query.
   */
  public AbstractSchemaName getAbstractSchemaName() {
    // A new AbstractSchemaName is built over the query's entity on each call.
    return new AbstractSchemaName(entityMetaData);
  }

	public boolean hasLocalResultTypeMapping(){
  	// A query with no result type mapping is treated as local.
  	return queryMetaData.hasNoResultTypeMapping() || queryMetaData.hasLocalResultTypeMapping();
	}

	public boolean hasRemoteResultTypeMapping(){
  	return queryMetaData.hasRemoteResultTypeMapping();
	}

	public void setEntityMetaData(EntityMetaData entityMetaData){
		this.entityMetaData = entityMetaData;
	}

	public void setQueryMetaData(QueryMetaData queryMetaData){
		this.queryMetaData = queryMetaData;
	}

	public QueryMetaData getQueryMetaData(){
		return queryMetaData;
	}

	public String getQueryJavaReturnType(){
		return(queryJavaReturnType);
	}

	/**
	 * Fills queryJavaReturnType and returnedEntityMetaData from the select expression, throwing
	 * IllegalStateException when the selected entity lacks the interface the query needs.
	 */
	public void setQueryJavaReturnType(){
		if (selectClause == null){
			throw new IllegalStateException("EJB QL query not initialized");
		}
		Expression selectExpr = selectClause.getExpression();
		// A finder must select an identification variable or a navigation that ends in a cmr
		// field; anything else leaves abstractSchema null and throws.
		if (isFinderQuery()){
  		   AbstractSchemaName abstractSchema = null;
			   if (selectExpr.isIdentificationVar()){
                                            abstractSchema = ((IdentificationVar)selectExpr).getAbstractSchemaName();
			   }
			   else if (selectExpr.isNavigationExpression()){
                                            NavigationExpression navExpr = (NavigationExpression)selectExpr;
		                                    abstractSchema = navExpr.endsInCmrField()?navExpr.getAbstractSchemaName():null;
			   }

                           if (abstractSchema == null){
	                              throw new IllegalStateException("The finder query SELECT clause must have a return type matching the Local " +
				                                         "or Remote interface of the ejb for which it is defined");
			   }
			   returnedEntityMetaData = abstractSchema.getEntityMetaData();

			   // The remote flag of the query method is checked before the local one, so a method
			   // reporting both gets the remote interface type.
			   if (isRemoteFinderQuery()){
		                       queryJavaReturnType = abstractSchema.getEntityMetaData().getRemote();
                           }
                           else if (isLocalFinderQuery()){
                                      queryJavaReturnType = abstractSchema.getEntityMetaData().getLocal();
                           }
			   else {
                              throw new IllegalStateException("missing local and remote  interface : "+abstractSchema.getName());
			   }
		}
                else {
			   // For a select method the expression's Java type is kept unless the expression
			   // names an entity: selecting a cmp field path yields that field's Java type, while
			   // selecting an identification variable replaces it with the entity's local or
			   // remote interface name.
			   queryJavaReturnType = selectExpr.getJavaType(); // default

                           if (selectExpr.isIdentificationVar() ||
	                       (selectExpr.isNavigationExpression() && ((NavigationExpression)selectExpr).endsInCmrField()))
			   {
                                        AbstractSchemaName abstractSchema = null;
		                        if (selectExpr.isIdentificationVar()){
                                                    abstractSchema = ((IdentificationVar)selectExpr).getAbstractSchemaName();
			                }
		                        else {
                                                    abstractSchema = ((NavigationExpression)selectExpr).getAbstractSchemaName();
			                }
		                        EntityMetaData entityMetaData = abstractSchema.getEntityMetaData();
                                        returnedEntityMetaData = entityMetaData;
		                        // Without a result type mapping, or with a local one, the entity
		                        // must support local interfaces; otherwise it must support remote
		                        // ones.
		                        if (queryMetaData.hasNoResultTypeMapping() || queryMetaData.hasLocalResultTypeMapping()){
		                                   if (entityMetaData.isLocalInterfacesSupported()){
                                                       queryJavaReturnType = entityMetaData.getLocal();
                                                   }
		                                   else {
                                                       throw new IllegalStateException("query returning local ejbs must have local interfaces defined");
                                    	       }
			                }
		                        else {
		            		   if (entityMetaData.isRemoteInterfacesSupported()){
					       queryJavaReturnType = entityMetaData.getRemote();
					   }
					   else {
			   		       throw new IllegalStateException("query returning remote ejbs must have remote interfaces defined");
			                   }
			                }
                           }
	        }
		return;
	}

	public String getReturnedSelectEjbName(){
		return returnedEntityMetaData != null ? returnedEntityMetaData.getEJBName() : null;
	}

	public EntityMetaData getReturnedEntityMetaData(){
		return returnedEntityMetaData;
	}

  public Class getQueryMethodReturnType(){
    return queryMetaData.getQueryMethodMetaData().getReturnType();
  }

  /**
   * Any return type other than java.util.Collection or java.util.Set counts as single valued; the
   * test compares exact class names.
   */
  public boolean queryMethodReturnsSingleValue(){
    Class queryMethodReturnType = getQueryMethodReturnType();
    String queryMethodReturnTypeName = queryMethodReturnType.getName();
    return !queryMethodReturnTypeName.equals("java.util.Collection") && !queryMethodReturnTypeName.equals("java.util.Set");
  }

  public boolean queryMethodReturnsSet(){
    Class queryMethodReturnType = getQueryMethodReturnType();
    String queryMethodReturnTypeName = queryMethodReturnType.getName();
    return queryMethodReturnTypeName.equals("java.util.Set");
  }

  public boolean queryMethodReturnsCollection(){
    Class queryMethodReturnType = getQueryMethodReturnType();
    String queryMethodReturnTypeName = queryMethodReturnType.getName();
    return queryMethodReturnTypeName.equals("java.util.Collection");
  }

	/**
	 * The query kind comes from the method name prefix: "find" marks a finder and "select" a
	 * select method, so a name with neither prefix is neither.
	 */
	public boolean isFinderQuery(){
		return queryMetaData.getQueryMethodMetaData().getMethodName().startsWith("find");
	}

	public boolean isRemoteFinderQuery(){
		return isFinderQuery() && queryMetaData.getQueryMethodMetaData().isRemote();
	}

	public boolean isLocalFinderQuery(){
		return isFinderQuery() && queryMetaData.getQueryMethodMetaData().isLocal();
	}

	public boolean isSelectQuery(){
		return queryMetaData.getQueryMethodMetaData().getMethodName().startsWith("select");
	}

  /**
   * Results are distinct when the select clause says DISTINCT or the query method returns
   * java.util.Set.
   */
  public boolean hasDistinctResults(){
    return (selectClause.isDistinct() || queryMethodReturnsSet());
  }

	public EntityMetaData getEntityMetaData(){
		return entityMetaData;
	}

  public EJBJarMetaData getEJBJarMetaData() {
    return entityMetaData.getEJBJarMetaData();
  }

  public FromClause getFromClause() {
    return(fromClause);
  }

  public WhereClause getWhereClause() {
    return(whereClause);
  }

  public List getInputParams(){
    return inputParams;
  }

  public void addInputParam(InputParam param){
    inputParams.add(param);
  }

  public void setWhereClause(WhereClause whereClause) {
    this.whereClause= whereClause;
  }
  public SelectClause getSelectClause() {
    return(selectClause);
  }

  public void setSelectClause(SelectClause selectClause) {
    this.selectClause= selectClause;
  }

  public boolean hasWhereClause() {
    return(whereClause!=null);
  }

  // implementation of Element interface

  public void accept(Visitor visitor) {
    visitor.visitQuery(this);
  }

  /**
   * Children come in select, from, where order; the where clause is added only when present, and
   * traversalType is not used.
   */
  public ListIterator getChildren(int traversalType) {
    Vector children= new Vector();

    children.add(selectClause);
    children.add(fromClause);

    if (hasWhereClause()) {
      children.add(whereClause);
    }

    return(children.listIterator());
  }

  public boolean equals(Object other) {
    boolean equal= false;
    if (other instanceof EjbQLQuery) {
      EjbQLQuery otherQuery = (EjbQLQuery) other;
      // Equal queries need equal select and from clauses and must both have, or both lack, a where
      // clause, which is then compared; entity and query metadata take no part.
      equal= selectClause.equals(otherQuery.selectClause) && fromClause.equals(otherQuery.fromClause) &&
             (hasWhereClause()==otherQuery.hasWhereClause()) &&
             (hasWhereClause()? whereClause.equals(otherQuery.whereClause) : true);
    }
    return(equal);
  }

  public String toString() {
    // Printing is handed to a PrintingVisitor built for this query.
    PrintingVisitor printer= new PrintingVisitor(this);
    return(printer.printToString(this));
  }
}
