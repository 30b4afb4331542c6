/*
 * Holds the outcome of a validated key: type digit, product code, upgrade, trial and single-IP
 * flags, and an edition number. The fields are protected and are filled in after construction by
 * the validator in this package. The getters turn type and edition into localized text through RB.
 */
package solberel.license;

import solberel.util.RB;

public class JRun40LicenseObject {

  /**
   * Edition numbers; getEdition appends them to a resource key.
   */
  static final int EDITION_PRO = 0;
  static final int EDITION_ENTERPRISE = 1;
  static final int EDITION_FULL = 2;
  static final int EDITION_EDUCATION = 3;
  static final int EDITION_EDUCATION_PRO = 4;

  protected char licenseType;
  protected int productCode;
  protected boolean upgrade;
  protected boolean trial;
  protected boolean singleIP;
  protected int edition;
  protected String key;

  public JRun40LicenseObject(String key) {

    this.key = key;
  }

  public String getLicenseKey() {

    return key;
  }

  public String getLicenseType() {

    String s = "";
    // A digit type picks a resource per digit: '3' appends 3 to the type key. Any other character,
    // including the unset default, uses the developer-edition text.
    if ((licenseType >= '0') && (licenseType <= '9')) {
      s = RB.getString(this, "JRun40License.Type" + licenseType);
    } else {
      s = RB.getString(this, "DeveloperEdition.licenseType");
    }
    return s;
  }

  public String getEdition() {

    // Upgrades use a resource key ending in 'u'; for example, edition 1 as an upgrade reads
    // Edition-1u.
    if (isUpgrade()) {
      return RB.getString(this, "JRun40License.Edition-" + edition + "u");
    }
    else {
      return RB.getString(this, "JRun40License.Edition-" + edition);
    }
  }

  public int getProductCode() {
    return productCode;
  }

  public boolean isUpgrade() {

    return upgrade;
  }

  public boolean isTrial() {

    return trial;
  }

  public boolean isSingleIP() {

    return singleIP;
  }

  public boolean isPro() {

    return (edition == EDITION_PRO) || (edition == EDITION_EDUCATION_PRO);
  }
}
