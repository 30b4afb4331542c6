/*
 * Checks a 22-character key in which index 7, 12 and 17 hold dashes, index 0-5 name the edition
 * and index 6 holds the type character. The constructor does all the parsing and fills edition,
 * licenseType, upgrade and days. Any failed check leaves edition null, which isValid reports as
 * false, and the getters afterwards only read these fields.
 */
package solberel.license;

import java.util.Date;

/**
 *
 * Verification of serial numbers for JRun 3.0.
 *
 */

public class JRun30License implements License {

    public static final String SERIAL = "serial.serial_number";
    public static final String INSTALLDATE = "serial.installtime";
    public final int UNLIMITED_CONCURRENCY = 0;
    public final int RESTRICTED_CONCURRENCY = 3;
    public final Date UNLIMITED_EXPIRATION = null;

    // Various editions
    public static final String JR30P = "JR300P"; // JR30 Professional
    public static final String JR30A = "JR300A"; // JR30 Advanced
    public static final String JR30E = "JR300E"; // JR30 Enterprise

    private static final long MAGIC = 0xcafebabe;

    // JRun edition tier.  The license is invalid while this is null.
    private String edition = null;

    // Expiration date -- default to unlimited
    private Date expDate = null;

    // Limit number of connections -- default to unlimited
    private int connections = 0;

    // JR30 upgrade?
    private boolean upgrade = false;

    // Evaluation expired?
    private boolean expired = false;

    // 0, 30, 60, or 90-day trial
    private int days;

    // License type character
    char licenseType;

    /**
     * A key that fails the length or dash check leaves every field at its default. By index: 8-9
     * two digits, 10 upgrade flag, 11 trial digit, 13-16 a four-digit code tied to edition and
     * trial length, 18-21 four more digits.
     */
    JRun30License(String key) {

        if (key != null && key.length() == 22 &&
            key.charAt(7) == '-' && key.charAt(12) == '-' &&
            key.charAt(17) == '-') {
            // Determine edition from prefix
            String s = key.substring(0,6);

            // Edition is assigned the shared constant rather than the key's own text. This is why
            // the later == comparisons work even when the key's prefix was lower case.
            if (s.equalsIgnoreCase(JR30P))
                edition = JR30P;
            else if (s.equalsIgnoreCase(JR30A))
                edition = JR30A;
            else if (s.equalsIgnoreCase(JR30E))
                edition = JR30E;
            else
                return;
            // licenseType stays set even if a later check fails, because only edition is cleared.
            licenseType = key.charAt(6);

            switch (licenseType) {
                case '1':
                case '2':
                case '4':
                case 'e':
                case 'n':
                case 'l':
                case 'E':
                case 'N':
                case 'L':
                    break;
                default:
                    edition = null;
                    return;
            }

            // Any parse or range failure in this block, including the IllegalArgumentException
            // thrown below, lands in the catch, which clears edition.
            try {
                // Digits 8-10 must be numeric
                s = key.substring(8,10);
                // Parsing only checks that the characters are numeric; a non-numeric pair throws
                // into the catch.
                int crc = Integer.parseInt(s);

                int upg = -1;

                // Check upgrade
                s = key.substring(10, 11);
                upg = Integer.parseInt(s);
                // The upgrade digit: 1 marks an upgrade. Any value other than 0 or 1 clears
                // edition directly, without going through the catch.
                switch (upg) {
                case 0:
                    break;
                case 1:
                    upgrade = true;
                    break;
                default:
                    edition = null;
                    return;
                }

                // Calculate number of days
                s = key.substring(11, 12);
                int timeout = Integer.parseInt(s);

                // Trial digit 0, 3, 6 or 9 becomes 0, 30, 60 or 90 days; for example, '6' gives
                // days 60.
                switch (timeout) {
                case 0:
                case 3:
                case 6:
                case 9:
                    break;
                default:
                    throw new IllegalArgumentException();
                }
                days = 10 * Integer.parseInt(s);

                // Edition and trial code
                s = key.substring(13, 17);
                int len = Integer.parseInt(s);

                // The four-digit code must agree with the edition and, for trial codes, also with
                // days. Permanent codes check only the edition, so 413 with a Professional prefix
                // passes whatever the trial digit was.
                switch (len) {
                    case 413: { // Professional permanent
                      if (edition != JR30P) throw new IllegalArgumentException();
                      break;
                    }
                    case 2343: { // Professional 30 day
                      if (edition != JR30P || days != 30) throw new IllegalArgumentException();
                      break;
                    }
                    case 9872: { // Professional 90 day
                      if (edition != JR30P || days != 90) throw new IllegalArgumentException();
                      break;
                    }
                    case 8734: { // Professional 60 day
                      if (edition != JR30P || days != 60) throw new IllegalArgumentException();
                      break;
                    }
                    case 2873: { // Enterprise 90 day
                      if (edition != JR30E || days != 90) throw new IllegalArgumentException();
                      break;
                    }
                    case 6270: { // Enterprise permanent
                      if (edition != JR30E) throw new IllegalArgumentException();
                      break;
                    }
                    case 9823: { // Enterprise 30 day
                      if (edition != JR30E || days != 30) throw new IllegalArgumentException();
                      break;
                    }
                    case 3787: { // Enterprise 60 day
                      if (edition != JR30E || days != 60) throw new IllegalArgumentException();
                      break;
                    }
                    case 7360: { // Advanced permanent
                      if (edition != JR30A) throw new IllegalArgumentException();
                      break;
                    }
                    case 4266: { // Advanced 30 day
                      if (edition != JR30A || days != 30) throw new IllegalArgumentException();
                      break;
                    }
                    case 4689: { // Advanced 90 day
                      if (edition != JR30A || days != 90) throw new IllegalArgumentException();
                      break;
                    }
                    case 1754: { // Advanced 60 day
                      if (edition != JR30A || days != 60) throw new IllegalArgumentException();
                      break;
                    }
                    default:
                      throw new IllegalArgumentException();
                  }

                // The last group must also parse as an integer, or the key is rejected.
                s = key.substring(18, 22);
                int control = Integer.parseInt(s);

            } catch (Exception ex) {
                edition = null;
                return;
            }
        }
    }

    public boolean isValid() {
        return edition != null;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public Date getExpirationDate() {
        return expDate;
    }

    public boolean isSingleIP() {
        if (isValid())
            return false;

        return true;
    }

    /**
     * Throws NullPointerException on an invalid license, since edition is then null; check isValid
     * first.
     */
    public boolean isEJBEnabled() {
        return !edition.equals(JR30P);
    }

    // Only the major version is known.
    public int getMajorVersion() {
        return 3;
    }

    public String getEditionCode() {
        return edition;
    }

    /**
     * Any edition that is neither Professional nor Advanced, null included, is reported as
     * Enterprise.
     */
    public String getEdition() {

        if (edition == JR30P)
            return "Professional";
        else if (edition == JR30A)
            return "Advanced";
        return "Enterprise";
    }

    public boolean isExpired() {
        return expired;
    }

    public int getEvalDays() {
        return days;
    }

    /**
     * Without an expiration date the result is 0. Otherwise it is the whole number of days between
     * now and expDate, taken as an absolute value, so a date 2.5 days in the past also gives 2.
     */
    public long getEvalDaysLeft() {
        if (expDate == null) {
            return 0;
        }

        final int secToDays = (24*60*60);
        Date today = new Date();
        long todaySecs = today.getTime() / 1000;
        long expDateSecs = expDate.getTime() / 1000;

       long diffSecs = Math.abs(expDateSecs - todaySecs);

       long diffDays = (diffSecs / (long)secToDays);

       return diffDays;
    }

    /**
     * Digit types give text such as "2 CPU"; because licenseType is a char, the character itself
     * is appended, not its numeric code. Any other character, including the unset default, gives
     * an empty string.
     */
    public String getLicenseType() {

        String retMsg = "";
        switch (licenseType) {
            case 'N':
            case 'n':
                retMsg = "Not for Resale";
            break;
            case 'E':
            case 'e':
                retMsg = "OEM License";
            break;
            case 'L':
            case 'l':
                retMsg = "Open License Program";
            break;
            case '1':
            case '2':
            case '4':
                retMsg = licenseType  + " CPU";
            break;
        }
        return retMsg;
    }

    public String getLastWarningMessage(){

        return null;
    }
}
