package jrun.mail;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The default properties of the mail sessions, set from the MailService's descriptor attribute
 * by name: the names of jrun-resources.xml (host, smtpHost, from...) or JavaMail names
 * (mail.smtp.port...).
 */
public class DefaultSessionInfo
{
  /** The JavaMail property of each session attribute of jrun-resources.xml, by lower-case name. */
  private static final String[][] NAMES = {
    {"storeprotocol", "mail.store.protocol"},
    {"transportprotocol", "mail.transport.protocol"},
    {"host", "mail.host"},
    {"user", "mail.user"},
    {"from", "mail.from"},
    {"debug", "mail.debug"},
    {"smtphost", "mail.smtp.host"},
    {"smtpuser", "mail.smtp.user"},
    {"imaphost", "mail.imap.host"},
    {"imapuser", "mail.imap.user"},
    {"pop3host", "mail.pop3.host"},
    {"pop3user", "mail.pop3.user"}
  };

  private Properties attributes = new Properties();

  /** Called by the server's descriptor reader for each attribute. */
  public void set(String name, String value)
  {
    attributes.setProperty(name, value);
  }

  public Properties getProperties()
  {
    // The attributes are converted on each call, so attributes set later show up.
    return convertJrunXmlAttribsToJavaMailProps(attributes);
  }

  /**
   * Turns the attribute names into JavaMail property names, in any case; names that start with
   * "mail." are kept, empty values and the other names (jndiName, description) are left out.
   */
  public static Properties convertJrunXmlAttribsToJavaMailProps(Properties xmlAttribs)
  {
    Properties props = new Properties();
    for (Enumeration e = xmlAttribs.propertyNames(); e.hasMoreElements();) {
      String name = (String)e.nextElement();
      String value = xmlAttribs.getProperty(name);
      // An attribute with an empty value is left out, as if it were absent.
      if (value == null || value.length() == 0)
        continue;
      // Names starting with "mail." pass through unchanged. This test matches case exactly, unlike
      // the table lookup below.
      if (name.startsWith("mail."))
        props.setProperty(name, value);
      // The table match ignores case, so "SmtpHost" sets mail.smtp.host. Names in neither the
      // table nor the "mail." form are dropped.
      for (int i = 0; i < NAMES.length; i++) {
        if (NAMES[i][0].equalsIgnoreCase(name))
          props.setProperty(NAMES[i][1], value);
      }
    }
    return props;
  }
}
