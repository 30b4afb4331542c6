/*
 * Interface that each kind of licence implements, plus limits the kinds share.
 */
package solberel.license;

import java.util.Date;

/**
 * What a licence allows the server to do.
 */
public interface License {

    public static final int UNLIMITED_CONCURRENCY = 0;
    public static final int RESTRICTED_CONCURRENCY = 3;
    /**
     * A null expiration date is what implementations return for no expiry. JRun40License checks
     * for null before comparing times.
     */
    public static final Date UNLIMITED_EXPIRATION = null;

    public boolean isValid();
    public boolean isUpgrade();
    public Date getExpirationDate();
    public boolean isSingleIP();
    public boolean isEJBEnabled();
    public int getMajorVersion();
    public String getEdition();
    public boolean isExpired();
    public int getEvalDays();
    public long getEvalDaysLeft();
    public String getLicenseType();
    public String getLastWarningMessage();
}
