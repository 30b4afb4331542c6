package jrun.mail;

import java.util.Properties;

/**
 * Creates and removes the mail sessions bound in the naming service.
 */
public interface MailServiceInterface
{
  /**
   * Binds a mail session at "jrun:" plus the lookup string, built from the default properties
   * and the session's own (under their names in jrun-resources.xml).
   */
  public void createMailSession(String lookupString, Properties xmlAttribs)
    throws MailServiceException;

  public void removeMailSession(String lookupString) throws MailServiceException;
}
