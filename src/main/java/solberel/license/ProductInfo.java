package solberel.license;

/**
 * Holds the fields of a license key. Each constructor sets only its own fields and leaves the rest
 * at their defaults.
 */
public class ProductInfo {
  public static final int EDITION_PRO = 1;
  public static final int EDITION_ENT = 2;

  public static final int PLATFORM_WIN = 1;
  public static final int PLATFORM_LIN = 2;
  public static final int PLATFORM_SOL = 3;
  public static final int PLATFORM_HPUX = 4;
  public static final int PLATFORM_MAC = 5;
  public static final int PLATFORM_MULTI = 6;

  /**
   * Starts as true. Only the one-argument constructor can make a ProductInfo invalid.
   */
  private boolean _valid = true;

  /** The license key */
  private String _key;

  private String _prefix;

  private int _version;

  private int _licCode;

  private int _rsn;

  /** The product number */
  private int _prodNum;

  private boolean _upgrade = false;

  private int _platform = 0;

  private int _edition = 0;

  private boolean _singleUser = false;

  private int _nversion = 0;

  private boolean _educational = false;

  private ProductInfo _required;

  /**
   * Constructor for ProductInfo.
   * @param b - valid or not
   */
  ProductInfo(boolean b) {
    // Builds an object that only marks validity. Key, version, edition and platform stay at zero
    // or null.
    _valid = b;
  }

  /**
   * Constructor for ProductInfo.
   * @param pn - product number
   * @param edt - edition
   * @param pf - platform
   * @param upd - upgrade or not
   * @param edu - educational or not
   * @param req - required product info
   */
  ProductInfo(int pn, int edt, int pf, boolean upd, boolean edu, ProductInfo req) {
    // Version fields stay at zero here, so getNumVersion returns 0 for objects built this way.
    _prodNum = pn;
    _edition = edt;
    _platform = pf;
    _upgrade = upd;
    _educational = edu;
    _required = req;
  }

  /**
   * Constructor for ProductInfo.
   * @param strKey - license
   * @param prefix
   * @param ver - version
   * @param code - license code
   * @param rsn - serial number
   * @param pn - product number
   */
  ProductInfo(String strKey, String prefix, int ver, int code, int rsn, int pn) {
    _key = strKey;
    _prefix = prefix;
    _version = ver;
    _licCode = code;
    _rsn = rsn;
    _prodNum = pn;
    // The major revision comes from integer division. For example, version 400 gives 4 and 451
    // gives 4.
    _nversion = _version / 100;
  }

  /**
   * Sets the upgrade.
   * @param b - upgrade or not
   */
  public void setUpgrade(boolean b) {
    _upgrade = b;
  }

  /**
   * Returns true if it is an upgrade license
   * @return upgrade or not
   */
  public boolean isUpgrade() {
    return _upgrade;
  }

  /**
   * Returns true if it is a valid license
   * @return boolean
   */
  public boolean isValid() {
    return _valid;
  }

  /**
   * Returns the prefix.
   * @return String
   */
  public String getPrefix() {
    return _prefix;
  }

  /**
   * Returns the edition.
   * @return int
   */
  public int getEdition() {
    return _edition;
  }

  /**
   * Returns the platform of the license.
   * @return one of PLATFORM_WIN PLATFORM_LIN PLATFORM_SOL PLATFORM_HPUX PLATFORM_MAC PLATFORM_MULTI
   */
  public int getPlatform() {
    return _platform;
  }

  /**
   * Returns the version - Major revision * 100 + Minor revision
   * @return int
   */
  public int getVersion() {
    return _version;
  }

  /**
   * Returns the license code.
   * @return int
   */
  public int getLicCode() {
    return _licCode;
  }

  /**
   * Returns the serial number.
   * @return int
   */
  public int getSN() {
    return _rsn;
  }

  /**
   * Returns the product number.
   * @return int
   */
  public int getProductNum() {
    return _prodNum;
  }

  /**
   * Returns the major revision number.
   * @return int
   */
  public int getNumVersion() {
    return _nversion;
  }

  /**
   * Returns whether the license is educational or not.
   * @return true if the license is educational
   */
  public boolean isEducational() {
    return _educational;
  }

  /**
   * Sets the required product info.
   * @param req
   */
  public void setRequired(ProductInfo req) {
    _required = req;
  }

  /**
   * Returns the required product info.
   * @return ProductInfo
   */
  public ProductInfo getRequired() {
    return _required;
  }

  /**
   * Sets the single user.
   * @param single
   */
  public void setSingleUser(boolean single) {
    _singleUser = single;
  }

  /**
   * Returns if the license is single user.
   * @return true if single user
   */
  public boolean isSingleUser() {
    return _singleUser;
  }

  /*
   * @see java.lang.Object#toString()
   */
  public String toString() {
    String str;
    // Fields are joined by "|" in this fixed order. Single user, educational and required are not
    // included.
    str =
      _valid
        + "|" + _key + "|" + _prefix + "|" + _edition + "|" + _platform + "|" + _version + "|"
        + _licCode + "|" + _rsn + "|" + _prodNum + "|" + _upgrade;
    return str;
  }
}
