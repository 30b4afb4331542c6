/*
 * Converts a session bean to bytes and back, using the stream pair that substitutes handles and
 * context markers. The bean-taking constructor serves storing, while the context-taking one serves
 * loading. On loading, deserialize passes that context to SessionBeanInputStream so the bean's
 * context and user transaction fields point at the new owner.
 */
package jrun.ejb.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import solberel.persistence.AbstractPersistentObject;

public class StatefulPersistentObject extends AbstractPersistentObject
{

    protected SessionContext context = null;

    public StatefulPersistentObject(SessionBean instance)
    {
	this.instance = instance;
    }

    public StatefulPersistentObject(SessionContext context)
    {
	this.context = context;
    }

    public byte[] serialize() throws Exception
    {
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	final ByteArrayOutputStream bosref = bos;
	ObjectOutputStream oos = null;
	try
	{
	    // Building the stream runs privileged. Enabling object replacement checks a serialization
	    // permission when a security manager is installed, so this code's own permissions are what
	    // count.
	    oos = (ObjectOutputStream)AccessController.doPrivileged(
	     new PrivilegedExceptionAction()
	{
	    public Object run() throws Exception
	    {
		return new SessionBeanOutputStream(bosref);
	    }
	});
	}
	catch (PrivilegedActionException ex)
	{
	    // The action only constructs the stream, and that constructor declares only IOException,
	    // so the wrapped exception can be cast.
	    throw (IOException)ex.getException();
	}
	oos.writeObject(instance);
	oos.flush();
	// The bytes are taken after the flush, so buffered block data is included.
	byte[] data = bos.toByteArray();
	oos.close();
	bos.close();
	return data;
    }

    public void deserialize(byte[] data) throws Exception
    {
	// Null data yields a null bean.
	if (data == null)
	{
	    instance = null;
	}
	else
	{
	    ByteArrayInputStream bis = new ByteArrayInputStream(data);
	    final ByteArrayInputStream bisref = bis;
	    ObjectInputStream ois = null;
	    try
	    {
		ois = (ObjectInputStream)AccessController.doPrivileged(
		 new PrivilegedExceptionAction()
		{
		    public Object run() throws Exception
		    {
			return new SessionBeanInputStream(StatefulPersistentObject.this.context, bisref);
		    }
		});
	    }
	    catch (PrivilegedActionException ex)
	    {
		throw (IOException)ex.getException();
	    }
	    // Context markers inside the bytes resolve to the context given to the second constructor.
	    // After the first constructor, that context is null.
	    instance = (SessionBean)ois.readObject();
	}
    }
}
