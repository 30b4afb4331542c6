package solberel.license;

import java.util.Date;

import solberel.util.RB;

/**
 * The licence of a server without a licence key: every feature, no expiry, and clients from
 * this machine and at most a few other addresses.
 */
public class DeveloperLicense implements License {

    /**
     * Always valid, since this licence needs no key.
     */
    public boolean isValid() {
        return true;
    }

    public boolean isUpgrade() {
        return false;
    }

    /**
     * UNLIMITED_EXPIRATION is null, which means no expiry date.
     */
    public Date getExpirationDate() {
        return UNLIMITED_EXPIRATION;
    }

    public boolean isSingleIP() {
        return true;
    }

    public boolean isEJBEnabled() {
        return true;
    }

    public int getMajorVersion() {
        return 4;
    }

    public String getEdition() {
        return RB.getString(this, "DeveloperEdition.edition");
    }

    public boolean isExpired() {
        return false;
    }

    public int getEvalDays() {
        return 0;
    }

    /**
     * There is no trial, so no days are left and getLastWarningMessage is null to match.
     */
    public long getEvalDaysLeft() {
        return 0;
    }

    public String getLicenseType() {
        return RB.getString(this, "DeveloperEdition.licenseType");
    }

    public String getLastWarningMessage() {
        return null;
    }
}
