/*
 * Validates version-4 keys on top of Decoder. decode checks the base serial format, then requires
 * prefix JRD, version 400 and a license code allowed for the product number. The constructor
 * registers each known product number with its upgrade flag, edition and market flag. validate
 * looks up that entry to build a JRun40LicenseObject, and isValidUpgradePath compares that object
 * with an older license.
 */
package solberel.license;

import java.util.Hashtable;
import java.util.Locale;

import solberel.util.RB;

public class JRun40LicenseValidator extends Decoder {

  private static Hashtable productCodes = new Hashtable();

  /**
   * Entries go into Decoder's table; every validate call creates a new validator and so refills
   * the table.
   */
  private JRun40LicenseValidator() {

    addCode(468, false, JRun40LicenseObject.EDITION_FULL, false);
    addCode(212, false, JRun40LicenseObject.EDITION_FULL, false);
    addCode(823, true, JRun40LicenseObject.EDITION_FULL, false);
    addCode(28, true, JRun40LicenseObject.EDITION_FULL, false);
    addCode(685, false, JRun40LicenseObject.EDITION_EDUCATION, false);
    addCode(733, false, JRun40LicenseObject.EDITION_ENTERPRISE, true);
    addCode(509, false, JRun40LicenseObject.EDITION_ENTERPRISE, true);
    addCode(128, true, JRun40LicenseObject.EDITION_ENTERPRISE, true);
    addCode(392, true, JRun40LicenseObject.EDITION_ENTERPRISE, true);
    addCode(342, false, JRun40LicenseObject.EDITION_EDUCATION, true);
    addCode(169, false, JRun40LicenseObject.EDITION_PRO, true);
    addCode(869, false, JRun40LicenseObject.EDITION_PRO, true);
    addCode(405, true, JRun40LicenseObject.EDITION_PRO, true);
    addCode(251, true, JRun40LicenseObject.EDITION_PRO, true);

    addCode(60, false, JRun40LicenseObject.EDITION_EDUCATION_PRO, true);
  }

  private void addCode(int code, boolean upgrade, int edition, boolean japan) {

    JRun40Product p = new JRun40Product(code, upgrade, edition, japan);
    addItem(code, p);
  }

  public ProductInfo decode(String strKey) {

    ProductInfo p = decodeSerialNumber(strKey);
    if (!p.isValid()) return p;

    if (!p.getPrefix().equalsIgnoreCase("JRD")) return new ProductInfo(false);
    if (p.getVersion() != 400) return new ProductInfo(false);

    // Check to make sure the license code is valid for the product
    boolean validLicenseType = false;
    // Example: product 733 with code 4 passes, and product 169 passes with code 3. With no break
    // after it, 169 also falls into the default list, so 169 with code 0 passes too.
    switch (p.getProductNum()) {
      case 733:
      case 468:
        if (p.getLicCode() != 8) validLicenseType = true; // license code 8 is not valid
        break;
      case 169: // Pro edition
        if (p.getLicCode() == 3) validLicenseType = true; // single-ip
      default:
        // Only these license codes are accepted for other products
        if ((p.getLicCode() == 0) || (p.getLicCode() == 1) || (p.getLicCode() == 2)
          || (p.getLicCode() == 5) || (p.getLicCode() == 9)) {
          validLicenseType = true;
        }
    }
    if (!validLicenseType) return new ProductInfo(false);
    return p;
  }

  public static JRun40LicenseObject validate(String key) {
    JRun40LicenseObject licenseObject = null;
       JRun40LicenseValidator validator = new JRun40LicenseValidator();
       ProductInfo pi = validator.decode(key);
       // A key can decode correctly and still fail here if its product number was not registered
       // in the constructor.
       if (!pi.isValid()) return null;
       JRun40Product p = (JRun40Product)validator.getItem(pi.getProductNum());
       if (p == null) return null;
       // When the default locale is Japan, a product not flagged for that market ends the process
       // with exit status 0, unless its license code is 9 or 3.
       if (Locale.getDefault().equals(Locale.JAPAN) && !p.japan && pi.getLicCode() != 9
           && pi.getLicCode() != 3) {
           // can't use this US product in the Japan market
           System.err.println(RB.getString(JRun40LicenseValidator.class, "JRun40LicenseValidator.CannotUseOnJapanMachine"));
           System.exit(0);
       }
       licenseObject = new JRun40LicenseObject(key);
       // Stored as a digit character, e.g. code 5 becomes '5'; isValidUpgradePath and
       // getLicenseType compare against these characters.
       licenseObject.licenseType = Character.forDigit(pi.getLicCode(), 10);
       // Codes 4 and 6 only get this far for products 733 and 468, and code 3 only for those and
       // 169.
       licenseObject.trial = (pi.getLicCode() == 6) || (pi.getLicCode() == 4);
       licenseObject.singleIP = pi.getLicCode() == 3;
       licenseObject.productCode = p.getProductNum();
       licenseObject.upgrade = p.isUpgrade();
       licenseObject.edition = p.getEdition();
     return licenseObject;
  }


  public static boolean isValidUpgradePath(JRun30License license30, JRun40LicenseObject licenseObject) {

    boolean valid = true;

    // Older CPU-count types 1, 2 and 4 must map to new types '0', '1' and '2'. Types not listed
    // here leave valid true.
    switch (license30.licenseType) {
      case '1':
        valid = (licenseObject.licenseType == '0');
        break;
      case '2':
        valid = (licenseObject.licenseType == '1');
        break;
      case '4':
        valid = (licenseObject.licenseType == '2');
        break;
      case 'N':
      case 'n':
        // Not for Resale accepts nothing
        valid = false;
        break;
    }
    if (license30.getEvalDays() != 0) {
      // Trial licenses cannot be upgraded
      valid = false;
    }
    // The && short-circuit skips getEditionCode once valid is false, so a null edition code is
    // reached only when the earlier checks passed. Full edition is always rejected in this branch.
    if (Locale.getDefault().equals(Locale.JAPAN)) {
      // check to ensure JR 4 Pro = JR 3 Pro
      switch (licenseObject.edition) {
        case JRun40LicenseObject.EDITION_PRO:
        case JRun40LicenseObject.EDITION_EDUCATION_PRO:
          valid = valid && license30.getEditionCode().equals(JRun30License.JR30P);
          break;
        case JRun40LicenseObject.EDITION_ENTERPRISE:
        case JRun40LicenseObject.EDITION_EDUCATION:
          valid = valid && license30.getEditionCode().equals(JRun30License.JR30E);
          break;
        default:
          valid = false;
          break;
      }
    }
    return valid;
  }

  static class JRun40Product extends ProductInfo {

    public boolean japan;

    protected JRun40Product(int code, boolean upgrade, int edition, boolean japan) {

      // Education and education-pro editions pass true as the fifth argument.
      super(
        code,
        edition,
        6,
        upgrade, /* upgrade */
        ((edition == JRun40LicenseObject.EDITION_EDUCATION) || (edition == JRun40LicenseObject.EDITION_EDUCATION_PRO)), // education editions
        null
      );
      this.japan = japan;
    }

    public String toString() {

      return (
        ""
        + getProductNum()
        + " upgrade="
        + isUpgrade()
        + " edition="
        + getEdition()
        + " japan="
        + japan
      );
    }
  }
}
