package jrun.mail;

import java.util.Enumeration;

import javax.mail.Session;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/*
 * Wraps a JavaMail Session so that it can be bound into the naming service
 * as a Reference.
 */
public class ReferenceableMailSession implements Referenceable {

    /*
     * The wrapped Session object.
     */
    private Session m_session;


    /*
     * Wraps the given session.
     */
    public ReferenceableMailSession(Session session) {
        m_session = session;
    }

    /*
     * Returns a Reference for javax.mail.Session whose factory is
     * jrun.mail.MailSessionFactory, carrying one StringRefAddr for each
     * Session property with a non-empty value.
     */
  public Reference getReference() throws javax.naming.NamingException {
    Reference ref;
    ref = new Reference(
      Session.class.getName(),
      MailSessionFactory.class.getName(), null);

    // propertyNames also walks any default properties, so defaults are carried into the Reference
    // too.
    for(Enumeration e = m_session.getProperties().propertyNames() ; e.hasMoreElements() ; ) {
      String strPropName = (String)e.nextElement();
      String strPropValue = m_session.getProperty(strPropName);
      // Empty values are left out, so a session rebuilt from this Reference lacks those properties
      // rather than seeing them as empty.
      if (strPropValue.length() > 0) {
        ref.add(new StringRefAddr(strPropName, strPropValue));
      }
    }
    return ref;
  }
}
