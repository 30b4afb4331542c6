package jrun.servlet.session;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jrun.servlet.WebApplication;

/**
 * Session service interface used by sessions and their holders, kept
 * apart from the public interface of SessionService.
 */
public interface Session extends SessionServiceMBean {

	/**
	 * Schedule the runnable or "session holder" object to run at time of session  
	 * expiration.
	 */ 
	public void scheduleRunnable(Runnable runnable, long delay);

	/**
	 * Cancels a runnable given to scheduleRunnable. SessionHolder calls it when its timeout
	 * changes or is negative.
	 */
	public void unscheduleRunnable(Runnable runnable);
	
	/**
	 * Invalidates the session with the given id.
	 */
	public void invalidateSession(String id);
	
	/**
	 * Retrieves the swapped out session of the holder.
	 * @return the session, or null if it could not be retrieved.
	 */
	public JRunSession retrieve(SessionHolder holder);

	/**
	 * Called by the <code>SessionHolder</code> and <code>JRunSession</code>
	 * classes that manage the InMemory state to adjust the count
	 */
	public void updateInMemoryCount(int value);

	/**
	 * Used to update the List of active sessions. 
	 * The most recently used sessions are kept at the front of the list.
	 * The most recently swapped sessions are kept at the end of the list.
	 */
	public void setMostRecentlyUsed(int lruID);

	/**
	 * Cache only.  Look through session list to find the session. 
	 * Return null if not found.
	 */
	public HttpSession findSession(String sessionID);
	
	/**
	 * Create a new instance bound to this SessionHolder.
	 * If the request does not specify a session id,
	 * or if it does but the session id cannot be found, create a new 
	 * session holder and populate with a new instance.
	 */
	public HttpSession createSession(String sessionID);
	
	/**
	 * Retrieve the session id from a url string and return it.
	 * Returns null if not found.
	 * Multiple sessionID entries are considered invalid.
	 */
	public String getUrlSessionID(HttpServletRequest inRequest);
	
	/**
	 * Retrieve the session id specified by cookie and return it.
	 * Returns null if not found.
	 * Multiple sessionID cookies are considered invalid.
	 */
	public String getCookieSessionID(HttpServletRequest inRequest);
		
	public String encodeURL(String inString, String inSessionID);

	public Cookie getCookie(String sessionID);

	public WebApplication getWebApplication();
	
	/**
	 * This should be invoked when a session is created and before
	 * the session is assigned to a servicement.
	 */
	public void fireSessionCreatedEvent(HttpSession session);

	/**
	 * This should be invoked when a session is expired or deleted.
	 */
	public void fireSessionDestroyedEvent(HttpSession session);

	/**
	 * Used for replication.
	 */
	public void setClassLoader(ClassLoader cl);

	public boolean isReplicationServicePresent();

	public void replicate(HttpSession session);

	/** Session replication support.
	 */
	public void addSession(JRunSession sess);

	/**
	 * Declares IOException, so callers must handle a failed read of the session list.
	 */
	public ArrayList getSessions() throws IOException;

	public boolean isImmediateSwap();

	public void writeSession(JRunSession sess);

	public boolean isValidId(String id);

}
