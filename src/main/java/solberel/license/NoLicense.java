package solberel.license;

/**
 * Stands for a licence key that was given but is not valid: the server must not start with it.
 */
public class NoLicense extends DeveloperLicense {

    private boolean singleIP;

    public NoLicense(boolean singleIP) {
        this.singleIP = singleIP;
    }

    /**
     * Never valid, so the server must not start. Every other answer is the developer one.
     */
    public boolean isValid() {
        return false;
    }

    public boolean isSingleIP() {
        return singleIP;
    }
}
