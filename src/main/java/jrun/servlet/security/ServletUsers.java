package jrun.servlet.security;

import jrun.servlet.WebApplication;

/**
 * A global repository of users per JVM.
 * 
 */   
public interface ServletUsers extends ServletUsersServiceMBean {
    /**
     * This method associates a sessionId with an AuthenticatedUser to
     * maintain a global repository of logged in User objects per JVM.
     * 
     * @param user
     *            the User object that is logging in.
     * @param sessionId
     *            the session handling this user.
     * @param webApp
     *            the web application this user logged in to.
     */
    public void addUser(AuthenticatedUser user, String sessionId, WebApplication webApp);

    /**
     * This method returns a User object for a given session id.
     * 
     * @param sessionId
     *            This is the session id to lookup the user
     * @param webApp
     *            the web application this user tried to access, used to
     *            determine if the user has already been logged onto this
     *            application
     * @return The user object assoicated with this session or null to indicate
     *         that no user has been logged into this sessionId.
     */
    public AuthenticatedUser getUser(String sessionId, WebApplication webApp);

    /**
     * Removes the user of a session from JRun's ServletUsers repository,
     * logging the user off from all applications.
     * 
     * @param sessionId
     *            Remove this user from the system
     */
    public void removeUser(String sessionId);

    /**
     * Removes the user of a session from JRun's ServletUsers repository
     * for one web application.
     * 
     * @param sessionId
     *            Remove this user from the system
     * @param webApp
     *            the web application the user accessed to remove
     */
    public void removeUser(String sessionId, WebApplication webApp);

    /**
     * Indicates whether any users are logged in.
     * @return <code>true</code> if users are currently logged in.
     * @see #addUser
     */
    public boolean hasUsers();
}
