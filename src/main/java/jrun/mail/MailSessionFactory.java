package jrun.mail;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Rebuilds a mail session from the Reference a ReferenceableMailSession was bound as: each
 * address of the reference is a property of the session.
 */
public class MailSessionFactory implements ObjectFactory
{
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
    throws Exception
  {
    // Returning null tells the naming manager this factory cannot build the object.
    if (!(obj instanceof Reference))
      return null;
    Properties props = new Properties();
    for (Enumeration e = ((Reference)obj).getAll(); e.hasMoreElements();) {
      RefAddr addr = (RefAddr)e.nextElement();
      // The content of each address must be a String, or the cast fails.
      props.setProperty(addr.getType(), (String)addr.getContent());
    }
    // Each lookup gives a new session, with no authenticator.
    return Session.getInstance(props, null);
  }
}
