package jrun.security;

/** The JRunUserManager interface provides the API to all user management functions.
 */
public interface JRunUserManager extends JRunUserManagerServiceMBean {

    /**
     * Constant values shared by every implementation of this interface.
     */
    public static final String IMMEDIATE = "immediate";
    public static final String END = "end";
    public static final String EXPLICIT = "explicit";

}
