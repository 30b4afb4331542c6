/*
 * Base metadata for a JRun bean: its names, transaction domain, cluster flags, cache size, and
 * optional pool and interceptor settings. The constructor sets both cluster flags from the
 * process-wide clustering switch, and setters can override them afterwards. init then fills
 * defaults from the stored values, so it needs to run after the descriptor values are set.
 */
package jrun.ejb.metadata.jrun;

import jrun.j2ee.metadata.jrun.ServerJ2EEMetaData;

import solberel.cluster.ClusterManager;

public abstract class EJBMetaData extends ServerJ2EEMetaData {

  //
  // Local Members
  //

  private String ejbName;

  private String jndiName;

  private String txDomainName;

  private boolean clusterHome;

  private boolean clusterObject;

  /**
   * Defaults to 100. setCacheSize accepts any int, including zero or negative values.
   */
  private int cacheSize = 100;

  private InstancePoolMetaData instancePoolMetaData;

  private InterceptorsMetaData interceptorsMetaData;

  //
  // Constructors
  //

  public EJBMetaData() {
    initClusterValues();
    addAcronym("EJB");
  }

  //
  // Public Methods
  //

  public String getEJBName() {
    return ejbName;
  }

  public InstancePoolMetaData getInstancePoolMetaData() {
    return instancePoolMetaData;
  }

  public InterceptorsMetaData getInterceptorsMetaData() {
    return interceptorsMetaData;
  }

  public String getJNDIName() {
    return jndiName;
  }

  public String getTXDomainName() {
    return txDomainName;
  }

  public boolean isClusterHome() {
    return clusterHome;
  }

  public boolean isClusterObject() {
    return clusterObject;
  }

  public int getCacheSize() {
    return cacheSize;
  }

  public void setCacheSize(int value) {
    cacheSize = value;
  }

  public void init() {

    // A null or empty JNDI name falls back to the bean name. For example, ejbName "Order" with no
    // JNDI name gives the JNDI name "Order". If ejbName is also null, the JNDI name stays null.
    if ((jndiName == null) || jndiName.equals("")) {
      this.jndiName = ejbName;
    }

    if (instancePoolMetaData == null) {
      setInstancePoolMetaData(new InstancePoolMetaData());
    }
  }

  //
  // Protected Methods
  //

  protected void initClusterValues() {
    // Both flags take the same value from the one switch. setClusterHome and setClusterObject can
    // set them apart afterwards.
    if (ClusterManager.PROCESS_CLUSTERED) {
      clusterObject = true;
      clusterHome = true;
    } else { // default is off
      clusterObject = false;
      clusterHome = false;
    }
  }

  public void setClusterHome(boolean clusterHome) {
    this.clusterHome = clusterHome;
  }

  public void setClusterObject(boolean clusterObject) {
    this.clusterObject = clusterObject;
  }

  public void setEJBName(String ejbName) {
    this.ejbName = ejbName;
  }

  public void setInstancePoolMetaData(
      InstancePoolMetaData instancePoolMetaData) {
    // Calls setParent(this) on the argument, so passing null throws NullPointerException.
    instancePoolMetaData.setParent(this);
  }

  public void setInterceptorsMetaData(
      InterceptorsMetaData interceptorsMetaData) {
    this.interceptorsMetaData = interceptorsMetaData;
  }

  public void setJNDIName(String jndiName) {
    this.jndiName = jndiName;
  }

  public void setTXDomainName(String txDomainName) {
    this.txDomainName = txDomainName;
  }
}
