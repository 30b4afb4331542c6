package jrun.mail;

import solberel.kernel.ServiceMBean;

/**
 * Management interface of the MailService.
 */
public interface MailServiceMBean extends ServiceMBean
{
  /**
   * The properties every mail session starts from (a DefaultSessionInfo built from the
   * descriptor).
   */
  public void setMailSessionDefaults(DefaultSessionInfo info);
}
