/*
 * Management interface to read and set the session inactivity timeout in seconds, query cookie
 * use, and obtain the Session object.
 */
package jrun.servlet.session;

import solberel.kernel.ConfigurableServicePartitionMBean;

public interface SessionServiceMBean extends ConfigurableServicePartitionMBean {
  public void setMaxInactiveInterval(int sec);
  public int getMaxInactiveInterval();
  public boolean getCookieActive();
  public Session getSessionService();
}
