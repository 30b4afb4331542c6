/*
 * Holds one query entry of a bean's descriptor: its query text, its query method description, and
 * an optional result-type mapping string. The setters store values unchanged. The
 * has...ResultTypeMapping predicates interpret the mapping by comparing it against the Local and
 * Remote constants, ignoring case.
 */
package jrun.ejb.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

public class QueryMetaData extends DescriptionMetaData {

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Fields
  //
  ///////////////////////////////////////////////////////////////////////////

  public static final String LOCAL = "Local";

  public static final String REMOTE = "Remote";

  ////////////////////////////////////////////////////////////////////////////
  //
  // Private Static Fields
  //
  ////////////////////////////////////////////////////////////////////////////

  private static final String[] resultTypeMapping_values = { LOCAL, REMOTE };

  ////////////////////////////////////////////////////////////////////////////
  //
  // Private Fields
  //
  ////////////////////////////////////////////////////////////////////////////

  private QueryMethodMetaData queryMethodMetaData;

  private String resultTypeMapping;

  private String ejbQL;

  ///////////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  ///////////////////////////////////////////////////////////////////////////

  public QueryMetaData() {
    addAcronym("QL");
    addAcronym("CMP");
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  public String getEJBQL() {
    return ejbQL;
  }

  public QueryMethodMetaData getQueryMethodMetaData() {
    return queryMethodMetaData;
  }

  public String getResultTypeMapping() {
    return resultTypeMapping;
  }

  public boolean hasLocalResultTypeMapping() {
    // The comparison ignores case, so "local" or "LOCAL" also match. A null mapping gives false
    // rather than throwing, because the constant is the receiver of equalsIgnoreCase.
    return LOCAL.equalsIgnoreCase(resultTypeMapping);
  }

  public boolean hasNoResultTypeMapping() {
    // Only null counts as no mapping. An empty or unrecognised string makes this check and both
    // the local and remote checks return false.
    return resultTypeMapping == null;
  }

  public boolean hasRemoteResultTypeMapping() {
    return REMOTE.equalsIgnoreCase(resultTypeMapping);
  }

  public void setEJBQL(String ejbQL) {
    this.ejbQL = ejbQL;
  }

  public void setQueryMethodMetaData(QueryMethodMetaData queryMethodMetaData) {
    // Calls setParent(this) on the argument, so a null argument throws NullPointerException.
    queryMethodMetaData.setParent(this);
  }

  public void setResultTypeMapping(String resultTypeMapping) {
    this.resultTypeMapping = resultTypeMapping;
  }
}
