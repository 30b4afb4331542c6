package jrun.mail;

import java.util.Properties;

import javax.mail.Session;
import javax.naming.NamingException;

import jrun.naming.JndiSecurityHelper;

import solberel.kernel.ServiceAdapter;
import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * <p>MailService creates JavaMail Session objects from a set of default
 * properties plus per-session attributes, and binds them into the JRun
 * naming context under the "jrun:" prefix.</p>
 */


public class MailService extends ServiceAdapter implements MailServiceMBean,
    MailServiceInterface
{
  /**
   * Every session name is bound and unbound under this prefix, so create and remove must use the
   * same lookup string.
   */
  public static final String JRUN_MAIL_JNDI_CONTEXT = "jrun:";

  /*
   * The default Session properties.
   */
  private Properties m_defaultSessionProps = new Properties();


  /*
   * Initializes the service.
   */
  public void init() throws Exception {
    super.init();
  }


  /**
   * Starts the service.
   */
  public void start() throws Exception {
    super.start();
  }


  /*
   * Replaces the default Session properties with those held by info.
   */
  public void setMailSessionDefaults(DefaultSessionInfo info) {
    // The whole set is replaced, not merged; sessions created earlier keep the properties they
    // were built with.
    m_defaultSessionProps = info.getProperties();
    if (getLogger().isDebugEnabled())
      getLogger().logDebug(RB.getString(this, "MailService.readDefaults"));
  }


  /*
   * Creates a Session and binds it into the naming context. It has three steps:
   *
   * o Convert the JRun XML attributes into JavaMail property names and layer
   * them over the default properties.
   *
   * o Create the Session object. An exception or a null Session value will
   * throw a MailServiceException.
   *
   * o Wrap the Session in a ReferenceableMailSession and rebind it under
   * "jrun:" plus the given name.
   */
  public void createMailSession(String lookupString, Properties xmlAttribs)
      throws jrun.mail.MailServiceException
  {
    Session session = null;

    // step 1: map the properties from the JRun names to the Java Mail names
    Properties newSessionProps = jrun.mail.DefaultSessionInfo.convertJrunXmlAttribsToJavaMailProps(xmlAttribs);

    // the defaults back up any property not given for this session
    Properties completeSessionProps = new Properties(m_defaultSessionProps);
    // Per-session values override defaults; a property given only in the defaults is still found
    // by lookup through the Properties fallback chain.
    completeSessionProps.putAll(newSessionProps);

    // step 2
    try {
      // A null authenticator is passed, so the session has no authenticator.
      session = Session.getInstance(completeSessionProps, null);
    }
    catch (Exception exception) {
      String message = RB.getString(this, "MailService.sessionexception", lookupString);
      throw new jrun.mail.MailServiceException(message, exception);
    }

    // A null session is reported as its own failure, apart from an exception thrown while creating
    // it.
    if (session == null) {
      String message = RB.getString(this, "MailService.sessionfailed", lookupString);
      throw new jrun.mail.MailServiceException(message);
    }

    // step 3
    ReferenceableMailSession refSession = new ReferenceableMailSession(session);
    try {
      // Rebinding replaces any existing binding under the same name instead of failing on a
      // duplicate.
      ContextUtil.rebind(JndiSecurityHelper.getInitialContext(null),
                                  JRUN_MAIL_JNDI_CONTEXT + lookupString, refSession);

    } catch (NamingException namingException) {
      String message = RB.getString(this, "MailService.bindexception", lookupString);
      throw new jrun.mail.MailServiceException(message, namingException);
    }
    if (getLogger().isDebugEnabled())
      getLogger().logDebug(RB.getString(this, "MailService.bindok", lookupString));
  }


  /*
   * Removes a session object from the JRun naming system.
   */
  public void removeMailSession(String lookupString) throws jrun.mail.MailServiceException {
    try {
                ContextUtil.unbind(JndiSecurityHelper.getInitialContext(null),
                                  JRUN_MAIL_JNDI_CONTEXT + lookupString);

    } catch(NamingException namingException) {
      String message = RB.getString(this, "MailService.unbindexception", lookupString);
      throw new jrun.mail.MailServiceException(message, namingException);
    }
    // Logged at info level whatever the debug setting, unlike the bind message.
    getLogger().logInfo(RB.getString(this, "MailService.unbindok", lookupString));
  }
  
}
//end Class MailService
