/*
 * Holds application-client metadata and keeps a JRun-specific companion object in the base class.
 * Each security getter fetches that companion through a cast and forwards the call to it.
 * setJRunApplicationClientMetaData stores the companion.
 */
package jrun.appclient.metadata;

import jrun.j2ee.metadata.J2EEMetaData;

public class ApplicationClientMetaData extends J2EEMetaData {
  public ApplicationClientMetaData() {
    addPackagePrefix("jrun.j2ee.metadata");
  }

  private String callbackHandler;

  public String getCallbackHandler() {
    return callbackHandler;
  }

  /**
   * The cast succeeds only if the base class holds a JRunApplicationClientMetaData, which is what
   * setJRunApplicationClientMetaData below stores.
   */
  public JRunApplicationClientMetaData getJRunApplicationClientMetaData() {
    return (JRunApplicationClientMetaData) getJRunMetaData();
  }

  public String getSecurityLoginConfig() {
    JRunApplicationClientMetaData jrunApplicationClientMetaData =
        getJRunApplicationClientMetaData();
    return jrunApplicationClientMetaData.getSecurityLoginConfig();
  }

  public String getSecurityLoginModule() {
    JRunApplicationClientMetaData jrunApplicationClientMetaData =
        getJRunApplicationClientMetaData();
    return jrunApplicationClientMetaData.getSecurityLoginModule();
  }

  public boolean isAuthenticate() {
    JRunApplicationClientMetaData jrunApplicationClientMetaData =
        getJRunApplicationClientMetaData();
    return jrunApplicationClientMetaData.isAuthenticate();
  }

  public void setJRunApplicationClientMetaData(JRunApplicationClientMetaData jrunApplicationClientMetaData) {
    setJRunMetaData(jrunApplicationClientMetaData);
  }
}
