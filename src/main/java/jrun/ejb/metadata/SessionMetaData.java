/*
 * Describes a session bean. Its stateful or stateless type and its bean or container transaction
 * type are strings compared case-insensitively, and the bean-kind queries give fixed answers. The
 * timeout is not stored here; it is read from and written to the JRun session metadata returned by
 * getJRunMetaData. The static default timeout is also forwarded to that class.
 */
package jrun.ejb.metadata;

import jrun.deployment.DeploymentException;

public class SessionMetaData extends ClientInvokableMetaData {

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Fields
  //
  ///////////////////////////////////////////////////////////////////////////

  public static final String STATEFUL = "Stateful";

  public static final String STATELESS = "Stateless";

  ////////////////////////////////////////////////////////////////////////////
  //
  // Private Static Fields
  //
  ////////////////////////////////////////////////////////////////////////////

  private static final String[] sessionType_values = { STATEFUL, STATELESS };

  private static final String BEAN = "Bean";

  private static final String CONTAINER = "Container";

  private static final String[] transactionType_values = { BEAN, CONTAINER };

  ////////////////////////////////////////////////////////////////////////////
  //
  // Private Fields
  //
  ////////////////////////////////////////////////////////////////////////////

  private String sessionType;

  private String transactionType;

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  public String getSessionType() {
    return sessionType;
  }

  public long getTimeout() {
    // The cast requires getJRunMetaData to return the JRun session metadata type. Any other object
    // throws ClassCastException, and null throws NullPointerException on the next line.
    jrun.ejb.metadata.jrun.SessionMetaData jrunSessionMetaData = (jrun.ejb.metadata.jrun.SessionMetaData) getJRunMetaData();
    return jrunSessionMetaData.getTimeout();
  }

  public String getTransactionType() {
    return transactionType;
  }

  public void init() throws DeploymentException {
    super.init();
  }

  public boolean isBeanManagedTx() {
    // The match ignores case. A null or unrecognised transactionType makes both this method and
    // isContainerManagedTx return false.
    return BEAN.equalsIgnoreCase(transactionType);
  }

  public boolean isContainerManagedTx() {
    return CONTAINER.equalsIgnoreCase(transactionType);
  }

  public boolean isEntity() {
    // These answers are fixed: this type always reports itself as a session bean and never as an
    // entity or message-driven bean.
    return false;
  }

  public boolean isMessageDriven() {
    return false;
  }

  public boolean isSession() {
    return true;
  }

  public boolean isStateful() {
    // The match ignores case. A null or unrecognised sessionType makes both isStateful and
    // isStateless return false.
    return STATEFUL.equalsIgnoreCase(sessionType);
  }

  public boolean isStateless() {
    return STATELESS.equalsIgnoreCase(sessionType);
  }

  public static void setDefaultTimeout(long defaultTimeout) {
    // This changes only the default that JRun session metadata picks up when constructed later.
    // Existing instances keep the timeout they were built with.
    jrun.ejb.metadata.jrun.SessionMetaData.setDefaultTimeout(defaultTimeout);
  }

  public void setSessionType(String sessionType) {
    this.sessionType = sessionType;
  }

  public void setTimeout(long timeout) {
    jrun.ejb.metadata.jrun.SessionMetaData jrunSessionMetaData = (jrun.ejb.metadata.jrun.SessionMetaData) getJRunMetaData();
    jrunSessionMetaData.setTimeout(timeout);
  }

  public void setTransactionType(String transactionType) {
    this.transactionType = transactionType;
  }
}
