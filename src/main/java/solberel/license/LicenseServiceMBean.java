package solberel.license;

import solberel.kernel.ServiceMBean;

/**
 * The licence service: reads lib/license.properties and answers for the licence it holds.
 */
public interface LicenseServiceMBean extends ServiceMBean, License {

    public String getLicenseKey();
    public void setLicenseKey(String key);

    /**
     * The evaluation code is the trial's start time in milliseconds, and 0 before a trial has
     * started.
     */
    public long getLicenseEvaluation();
    public void setLicenseEvaluation(long evalCode);

    public String getPreviousLicenseKey();
    public void setPreviousLicenseKey(String key);

    public void updateLicenseFile() throws Exception;

    public int getMaxConcurrency();

    public boolean isPurchased();
}
