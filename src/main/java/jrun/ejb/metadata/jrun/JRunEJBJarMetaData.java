/*
 * Root of the JRun-specific descriptor for a jar, holding the enterprise beans section, a source
 * string and the container settings. The container settings start as a fresh EJBContainerMetaData
 * with its defaults, so getEjbContainerMetaData returns non-null unless a setter stores null.
 */
package jrun.ejb.metadata.jrun;

import jrun.j2ee.metadata.DescriptionMetaData;

public class JRunEJBJarMetaData extends DescriptionMetaData {

  ////////////////////////////////////////////////////////////////////////////
  //
  // Private Fields
  //
  ////////////////////////////////////////////////////////////////////////////

  private EnterpriseBeansMetaData enterpriseBeansMetaData;

  private String source;

  private EJBContainerMetaData ejbContainerMetaData = new EJBContainerMetaData();

  ///////////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  ///////////////////////////////////////////////////////////////////////////

  public JRunEJBJarMetaData() {
    addAcronym("JRun");
    addAcronym("EJB");
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  public EnterpriseBeansMetaData getEnterpriseBeansMetaData() {
    return enterpriseBeansMetaData;
  }

  public void setEnterpriseBeansMetaData(
      EnterpriseBeansMetaData enterpriseBeansMetaData) {
    // Calls setParent(this) on the argument, so a null argument throws NullPointerException.
    enterpriseBeansMetaData.setParent(this);
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public EJBContainerMetaData getEjbContainerMetaData() {
    return ejbContainerMetaData;
  }

  public void setEjbContainerMetaData(
      EJBContainerMetaData ejbContainerMetaData) {
    // Replaces the defaults object as a whole; a null argument is stored as is.
    this.ejbContainerMetaData = ejbContainerMetaData;
  }
}
