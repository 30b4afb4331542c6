/*
 * Serializes a session bean so that its references survive storage. Homes and EJB objects are
 * written as their handles, and the session context and user transaction are written as
 * StatefulSessionBeanField markers. SessionBeanInputStream swaps these back on reading.
 */
package jrun.ejb.persistence;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

public class SessionBeanOutputStream extends ObjectOutputStream
{

    public SessionBeanOutputStream(OutputStream out) throws IOException
    {
	super(out);
	// Without this call, the stream never invokes replaceObject.
	enableReplaceObject(true);
    }

    public Object replaceObject(Object obj) throws IOException
    {
	Object replaceObj = obj;
	if (obj instanceof EJBHome)
	{
	    replaceObj = ((EJBHome)obj).getHomeHandle();
	}
	else if (obj instanceof EJBObject)
	{
	    replaceObj = ((EJBObject)obj).getHandle();
	}
	else if (obj instanceof SessionContext)
	{
	    replaceObj = new StatefulSessionBeanField(
	     StatefulSessionBeanField.SESSION_CONTEXT);
	}
	else if (obj instanceof UserTransaction)
	{
	    replaceObj = new StatefulSessionBeanField(
	     StatefulSessionBeanField.USER_TRANSACTION);
	}
	return replaceObj;
    }
}
