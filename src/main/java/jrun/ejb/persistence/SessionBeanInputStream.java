/*
 * Deserializes a stored session bean, turning handles back into live home and EJB object
 * references and turning StatefulSessionBeanField markers into this stream's session context or
 * its user transaction. It is the reading half of SessionBeanOutputStream. Classes are looked up
 * first through the context class loader captured at construction.
 */
package jrun.ejb.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.SessionContext;

public class SessionBeanInputStream extends ObjectInputStream
{

    ClassLoader applicationClassLoader;
    SessionContext context;

    public SessionBeanInputStream(SessionContext context, InputStream in) throws IOException
    {
	super(in);
	this.context = context;
	enableResolveObject(true);
	// The loader is captured once here, so resolveClass keeps using it even if the thread's
	// context loader changes while reading.
	applicationClassLoader = Thread.currentThread().getContextClassLoader();
    }

    public Object resolveObject(Object obj) throws IOException
    {
	Object resolveObj = obj;
	if (obj instanceof Handle)
	{
	    resolveObj = ((Handle)obj).getEJBObject();
	}
	else if (obj instanceof HomeHandle)
	{
	    resolveObj = ((HomeHandle)obj).getEJBHome();
	}
	else if (obj instanceof StatefulSessionBeanField)
	{
	    byte type = ((StatefulSessionBeanField)obj).type;
	    switch (type)
	    {
		case StatefulSessionBeanField.SESSION_CONTEXT :
		    resolveObj = context;
		    break;
		case StatefulSessionBeanField.USER_TRANSACTION :
		    resolveObj = context.getUserTransaction();
		// USER_TRANSACTION has no break, but it falls into an empty default, so the result is
		// unchanged.
		default :
	    }
	}
	return resolveObj;
    }

    public Class resolveClass(ObjectStreamClass osc) throws IOException,
     ClassNotFoundException
    {
	Class cls = null;
	try
	{
	    // The class is loaded without being initialized; if the captured loader cannot find it,
	    // the default ObjectInputStream lookup is tried instead.
	    cls = Class.forName(osc.getName(), false, applicationClassLoader);
	}
	catch (ClassNotFoundException e)
	{
	    cls = super.resolveClass(osc);
	}
	return cls;
    }
}
