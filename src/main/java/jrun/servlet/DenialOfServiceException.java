/*
 * Checked exception carrying an integer code that says which request size limit was exceeded: URL
 * length, header length or request entity size.
 */
package jrun.servlet;

public class DenialOfServiceException extends Exception {

    public static final int URL_LENGTH_TOO_LARGE = 0;
    public static final int HEADER_LENGTH_TOO_LARGE = 1;
    public static final int REQUEST_ENTITY_TOO_LARGE = 2;

    private int causeInt;
    
    public DenialOfServiceException(int causeInt) {
        this.causeInt = causeInt;
    }

    public int getCauseInt() {
        return causeInt;
    }
}
