package solberel.license;

import java.util.Date;

import solberel.util.RB;

/**
 * A 4.0 licence key. An upgrade key also needs a valid 3.0 key to upgrade from. A trial starts
 * when the key is first used: its start is kept as the evaluation code, and once the trial is
 * over the server runs as the developer edition.
 */
public class JRun40License implements License {

    /** Length of a trial, in days. */
    public static final int TRIAL_DAYS = 30;

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private JRun40LicenseObject licenseObject;
    private long evalCode;
    private boolean valid;
    private Date expDate = UNLIMITED_EXPIRATION;

    public JRun40License(String key, long evalCode, String previousKey) {
        this.evalCode = evalCode;
        licenseObject = JRun40LicenseValidator.validate(key);
        valid = licenseObject != null;
        if (valid && licenseObject.isUpgrade()) {
            JRun30License license30 = new JRun30License(previousKey);
            // An upgrade key is valid only together with a valid 3.0 key on an allowed upgrade
            // path.
            valid = license30.isValid() && JRun40LicenseValidator.isValidUpgradePath(license30, licenseObject);
        }
        if (valid && licenseObject.isTrial()) {
            // Zero means the trial has not started. It starts now, and getEvalCode then returns
            // that start time for storing.
            if (this.evalCode == 0) {
                this.evalCode = System.currentTimeMillis();
            }
            // TRIAL_DAYS * DAY is long arithmetic because DAY is long. A trial started at time T
            // expires at T + 2,592,000,000 ms.
            expDate = new Date(this.evalCode + TRIAL_DAYS * DAY);
        }
    }

    /**
     * The evaluation code to store in the licence file.
     */
    public long getEvalCode() {
        return evalCode;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isUpgrade() {
        // Valid only for a valid key, because licenseObject is null otherwise.
        return licenseObject.isUpgrade();
    }

    public Date getExpirationDate() {
        return expDate;
    }

    public boolean isSingleIP() {
        // An expired trial falls back to the developer limits: single IP, and the developer
        // edition below.
        return licenseObject.isSingleIP() || isExpired();
    }

    public boolean isEJBEnabled() {
        return !licenseObject.isPro();
    }

    public int getMajorVersion() {
        return 4;
    }

    public String getEdition() {
        if (isExpired()) {
            return RB.getString(this, "DeveloperEdition.edition");
        }
        return licenseObject.getEdition();
    }

    public boolean isExpired() {
        // Keys that are not trials keep a null date and never expire.
        return expDate != null && expDate.getTime() <= System.currentTimeMillis();
    }

    public int getEvalDays() {
        return expDate == null ? 0 : TRIAL_DAYS;
    }

    public long getEvalDaysLeft() {
        if (expDate == null || isExpired()) {
            return 0;
        }
        // Counts whole days, rounded down, so 29.9 days left reads as 29.
        return (expDate.getTime() - System.currentTimeMillis()) / DAY;
    }

    public String getLicenseType() {
        return licenseObject.getLicenseType();
    }

    public String getLastWarningMessage() {
        if (expDate == null || isExpired()) {
            // No warning is given for keys that are not trials or for expired keys.
            return null;
        }
        return RB.getString(this, "JRun40License.EvalDaysLeft", new Long(getEvalDaysLeft()));
    }
}
