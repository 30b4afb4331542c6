/*
 * Loads a license key, evaluation code and previous key from a properties file under the expanded
 * jrun.home path, then picks a License object from the key. All MBean getters delegate to that
 * object, so init must run before any of them. When the license reports a different evaluation
 * code, updateLicenseFile writes the values back to the same file. For single-IP licenses, init
 * seeds a static address list that checkRestrictedIPs extends by up to MAX_ALLOWED_IP further
 * addresses.
 */
package solberel.license;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.management.MBeanRegistration;

import solberel.kernel.ServiceAdapter;
import solberel.kernel.ServiceException;
import solberel.util.PropertiesUtil;
import solberel.util.RB;

public final class LicenseService extends ServiceAdapter
  implements LicenseServiceMBean, MBeanRegistration
{
  /**
   * PropertiesUtil expands the braced name from system properties before every read or write, so
   * init and updateLicenseFile resolve the same path.
   */
  private static final String LICENSE_FILE = "{jrun.home}/lib/license.properties";
  private static final String LICENSE_KEY_PROPERTY = "sn";
  private static final String EVALUATION_CODE_PROPERTY = "code";
  private static final String JRUN31_LICENSE_KEY_PROPERTY = "previous_sn";

  /**
   * Assigned only in init and non-null once init returns, because it falls back to NoLicense; the
   * delegating getters dereference it without a check.
   */
  private License license;

  /** The license key string */
  private String licenseKey;

  /** The evaluation code */
  private long evalCode = 0l;

  /** The previous license key string */
  private String previousLicenseKey;

  public String getLicenseKey() {
    return licenseKey;
  }

  public void setLicenseKey(String key) {
    licenseKey = key;
  }

  public long getLicenseEvaluation() {
    return evalCode;
  }

  public void setLicenseEvaluation(long evalCode) {
    this.evalCode = evalCode;
  }

  public String getPreviousLicenseKey() {
    return previousLicenseKey;
  }

  public void setPreviousLicenseKey(String key) {
    previousLicenseKey = key;
  }

  /**
   * Rewrites the whole file with only the non-null keys and a non-zero code, so any other
   * properties in the file are dropped. On failure it logs and rethrows; the stream is closed in
   * finally, and errors from close are ignored.
   */
  public void updateLicenseFile() throws Exception {

    final String licenseFile =
      PropertiesUtil.expandDynamicVariables(LICENSE_FILE, null, System.getProperties());
    FileOutputStream out = null;

    try {

      Properties props = new Properties();

      if (licenseKey != null)
        props.setProperty(LICENSE_KEY_PROPERTY, licenseKey);

      if (evalCode != 0)
        props.setProperty(EVALUATION_CODE_PROPERTY, Long.toString(evalCode));
      
      if (previousLicenseKey != null)
        props.setProperty(JRUN31_LICENSE_KEY_PROPERTY, previousLicenseKey);

      // The stream is opened without append, so the old contents are truncated.
      out = new FileOutputStream(licenseFile);
      props.store(out, null);

    }
    catch (Exception ex) {
      getLogger().logError(RB.getString(this, "LicenseService.CannotUpdateFile", licenseFile), ex);
      throw ex;
    }
    finally {
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException ex) { }
      }
    }
  }

  //
  // ServicePartition methods
  //

  public void init() throws Exception {

    // Cleared first so a previous license cannot survive a failed load.
    license = null;

    String licenseFile =
      PropertiesUtil.expandDynamicVariables(LICENSE_FILE, null, System.getProperties());

    FileInputStream in = null;
    
    try {
      in = new FileInputStream(licenseFile);
      Properties props = new Properties();
      props.load(in);
      licenseKey = props.getProperty(LICENSE_KEY_PROPERTY);
      String evalCodeStr = props.getProperty(EVALUATION_CODE_PROPERTY);
      previousLicenseKey = props.getProperty(JRUN31_LICENSE_KEY_PROPERTY);
    
      // A blank or whitespace-only value becomes null, so a key of spaces selects
      // DeveloperLicense.
      if (licenseKey != null) {
        licenseKey = licenseKey.trim();
        if (licenseKey.length() == 0)
          licenseKey = null;
      }
    
      if (evalCodeStr != null) {
        evalCodeStr = evalCodeStr.trim();
        if (evalCodeStr.length() == 0)
          evalCodeStr = null;
      
        // A non-numeric code throws NumberFormatException, which the generic catch logs as a
        // warning; the key already read stays set.
        if (evalCodeStr != null)
          evalCode = Long.parseLong(evalCodeStr);
      }
        
      if (previousLicenseKey != null) {
        previousLicenseKey = previousLicenseKey.trim();
        if (previousLicenseKey.length() == 0)
          previousLicenseKey = null;
      }
    } 
    catch (FileNotFoundException ex) {
      // A missing file is only a warning; the three fields keep whatever values they had before
      // this call.
      getLogger().logWarning(RB.getString(this, "LicenseService.ErrorOpeningFile", licenseFile));
    }
    catch (Exception ex) {
      getLogger().logWarning(RB.getString(this, "LicenseService.ErrorOpeningFile", licenseFile), ex);
    }
    finally {
      // An IOException from close propagates out of init.
      if (in != null)
        in.close();
    }
     
    // A null key gives DeveloperLicense. A key with the checked prefix gives JRun40License, kept
    // only if valid. Any other key leaves license null and ends at NoLicense below.
    if (licenseKey == null) {
      /* No license key found */
      license = new DeveloperLicense();
    }
    else if (licenseKey.startsWith("JRD400")) {
      /* JRun 4.0 License */
      license = new JRun40License(licenseKey, evalCode, previousLicenseKey);

      if (!license.isValid())
        license = null;
      else {
        // The license may compute a different evaluation code than the stored one. The new value
        // is persisted so the next init reads it, and the license is discarded if that write
        // fails.
        long effectiveEvalCode = ((JRun40License)license).getEvalCode();
        if (evalCode != effectiveEvalCode) {
          /* Update the evaluation code in the license file */
          evalCode = effectiveEvalCode;
          try {
            updateLicenseFile();
          }
          catch (Exception ex) {
            license = null;
          }
        }        
      }
    }
      
    if (license == null) {
      getLogger().logWarning(RB.getString(this, "LicenseService.InvalidLicense"));
      license = new NoLicense(true);
    }

    String warning = license.getLastWarningMessage();

    if (warning != null) {
      getLogger().logWarning(warning);
    }

    if (getLogger().isDebugEnabled())
      getLogger().logDebug(RB.getString(this, "LicenseService.License",
        license.getEdition()));

    if (license.isExpired()) {
      getLogger().logWarning(
        RB.getString(this, "JRun40License.EvalTerminated", license.getLicenseType(),
          RB.getString(this, "DeveloperEdition.edition")));
    }

    // The list is rebuilt on every init, replacing any addresses added earlier; ipCtr and
    // allowedIPSet are not reset here.
    if (isSingleIP()) {
      allowedIPAddressList = new ArrayList();

      //add known addresses for localhost
      try {
        // An UnknownHostException on any of these skips the remaining loopback entries.
        allowedIPAddressList.add(InetAddress.getByName("127.0.0.1"));
        allowedIPAddressList.add(InetAddress.getByName("[0:0:0:0:0:0:0:1]"));
        allowedIPAddressList.add(InetAddress.getByName("[::1]"));
      }
      catch (UnknownHostException ex) {}

      try {
        // Adds every address the local host name resolves to.
        InetAddress [] localaddrs =
          InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

        for (int i = 0; i < localaddrs.length; i++)
          allowedIPAddressList.add(localaddrs[i]);
      }
      catch (UnknownHostException ex) {}
    }
  }

  //
  // LicenseServiceMBean methods
  //

  public int getMaxConcurrency() {
    return 0;// no concurrency restrictions
  }

  public boolean isEJBEnabled() {
    return license.isEJBEnabled();
  }

  public boolean isSingleIP() {
    return license.isSingleIP();
  }

  public boolean isValid() {
    return license.isValid();
  }

  public int getMajorVersion() {
    return license.getMajorVersion();
  }

  public Date getExpirationDate() {
    return license.getExpirationDate();
  }

  public int getEvalDays() {
    return license.getEvalDays();
  }

  public long getEvalDaysLeft() {
    return license.getEvalDaysLeft();
  }

  public boolean isExpired() {
    return license.isExpired();
  }

  /**
   * This is an identity comparison: it is true only when the license returns the
   * UNLIMITED_EXPIRATION object itself.
   */
  public boolean isPurchased() {
    if (license instanceof JRun40License) {
      JRun40License license40 = (JRun40License)license;
      if (license40.getExpirationDate() == UNLIMITED_EXPIRATION)
        return true;
    }
    return false;
  }

  public String getEdition() {
    return license.getEdition();
  }

  public boolean isUpgrade() {
    return license.isUpgrade();
  }

  public String getLicenseType() {
    return license.getLicenseType();
  }

  public String getLastWarningMessage() {
    return license.getLastWarningMessage();
  }

   /**
   * @see solberel.kernel.ServiceAdapter#preDeregister()
   */
  public void preDeregister() throws Exception {
    // Throwing here makes the MBean server refuse to unregister this service.
    throw new ServiceException(RB.getString(this, "LicenseService.CannotDeregister"));
  }

  /* Check if an IP address is one of the restricted Single IP addresses.
     If it is not one of the current Single IP, check if the set is full.
     If the set is not full, allow entry.
     If the set is full, prohibit entry.
  */
  static private ArrayList allowedIPAddressList = null;
  static private boolean allowedIPSet = false;
  static private Object allowedIPSetLock = new Object();
  static private int ipCtr = 0;
  static private int MAX_ALLOWED_IP = 5;

  /**
   * Addresses already in the list are admitted by equals. An unknown address is appended and
   * admitted while the set is open. For example, with MAX_ALLOWED_IP at 5, the first five distinct
   * unknown addresses get in and a sixth is refused. A repeated address matches in the loop, so it
   * is not counted twice.
   */
  public static boolean checkRestrictedIPs(InetAddress inetAddr) {

    //Check IP's in list for match
    Iterator it = allowedIPAddressList.iterator();
    while (it.hasNext()) {
      if (inetAddr.equals(it.next()))
        return true;
    }

    //if not in list, lock and add IP if there is an opening
    synchronized (allowedIPSetLock) {
      if (!allowedIPSet) {
        allowedIPAddressList.add(inetAddr);
        // Once the last available address is taken, the set is full.
        if (++ipCtr == MAX_ALLOWED_IP) {
          allowedIPSet = true;
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Returns null until the set is full. It reads the last MAX_ALLOWED_IP entries, newest first.
   * For example, with 4 seeded addresses plus 5 admitted, size is 9 and indices 8 down to 4 are
   * listed.
   */
  public static String getAllowedIPs() {
    if (allowedIPSet) {
      StringBuffer sbIPs = new StringBuffer("[");
      int iSize = allowedIPAddressList.size();
      for (int i=1; i <= MAX_ALLOWED_IP; i++) {
        InetAddress addr = (InetAddress)allowedIPAddressList.get(iSize - i);
        sbIPs.append(" {" + addr.getHostAddress() + "} ");
      }
      sbIPs.append("]");

      return sbIPs.toString();
    }
    return null;
  }
}
