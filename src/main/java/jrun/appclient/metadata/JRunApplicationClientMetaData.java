/*
 * Holds the JRun-specific security settings of an application client: the JAAS login configuration
 * path, the login module name and a flag that turns authentication on. init fills in defaults for
 * the first two.
 */
package jrun.appclient.metadata;

import java.io.File;

import jrun.appclient.AppClientRunner;
import jrun.j2ee.metadata.jrun.J2EEMetaData;

public class JRunApplicationClientMetaData extends J2EEMetaData {

  public JRunApplicationClientMetaData() {
    addPackagePrefix("jrun.j2ee.metadata.jrun");
    addAcronym("JRun");
  }

  private static final String JAAS_LOGING_MODULE_CONFIG = "java.security.auth.login.config";
  private String javaSecurityModule;
  private String javaSecurityAuthconfig;
  /**
   * Only whether this is null matters; see isAuthenticate.
   */
  private String javaSecurityAuthenticate;

  public String getSecurityLoginConfig() {
    return javaSecurityAuthconfig;
  }

  public String getSecurityLoginModule() {
    return javaSecurityModule;
  }

  /**
   * The config path comes from the first source that yields a value: the field's existing value,
   * then the JAAS system property, then auth.config under the client root's JRUN_CLIENT_INF
   * directory. The chosen path is then written back to the system property, so JAAS reads the same
   * file.
   */
  public void init() {
    if (javaSecurityAuthconfig == null)
      javaSecurityAuthconfig = System.getProperty(JAAS_LOGING_MODULE_CONFIG);

    if (javaSecurityAuthconfig == null)
      javaSecurityAuthconfig = AppClientRunner.getRootDirectory() +
          File.separator + AppClientRunner.JRUN_CLIENT_INF + File.separator +
          "auth.config";

    System.setProperty(JAAS_LOGING_MODULE_CONFIG, javaSecurityAuthconfig);

    if (javaSecurityModule == null)
      javaSecurityModule = "default";
  }

  /**
   * Any non-null value counts as true, so a setting of "false" still turns authentication on.
   */
  public boolean isAuthenticate() {
    return javaSecurityAuthenticate == null ? false : true;
  }
}
