/*
 * Describes an enterprise bean for EJBMetaData: its home, home and remote interface classes,
 * primary-key class and session/stateless flags. One public constructor makes entity metadata with
 * a primary key, and the other makes session metadata without one. Custom serialization writes
 * class names and a home handle instead of Class objects and the live home. Reading reloads the
 * classes through the thread's context loader and narrows the home from the handle.
 */
package jrun.ejb.portable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.HomeHandle;
import javax.rmi.PortableRemoteObject;

import solberel.util.RB;

public final class JRunEJBMetaData implements EJBMetaData, Serializable
{

    /**
     * The live home is not serialized directly; writeObject sends a HomeHandleImpl, and readObject
     * rebuilds the reference from it.
     */
    transient EJBHome ejbHome;

    private boolean isSession;
    private boolean isStateless;
    private Class homeInterfaceClass;
    private Class remoteInterfaceClass;
    private Class primaryKeyClass;

    private JRunEJBMetaData(EJBHome ejbHome,
			    Class homeInterfaceClass,
			    Class remoteInterfaceClass,
			    Class primaryKeyClass,
			    boolean isSession,
			    boolean isStateless)
    {
	this.ejbHome = ejbHome;
	this.isSession = isSession;
	this.isStateless = isStateless;
	this.homeInterfaceClass = homeInterfaceClass;
	this.remoteInterfaceClass = remoteInterfaceClass;
	this.primaryKeyClass = primaryKeyClass;
    }

    public JRunEJBMetaData(EJBHome ejbHome,
			   Class homeInterfaceClass,
			   Class remoteInterfaceClass,
			   Class primaryKeyClass)
    {
	// Entity form: it is neither a session nor a stateless bean.
	this(ejbHome, homeInterfaceClass, remoteInterfaceClass, primaryKeyClass, false, false);
    }

    public JRunEJBMetaData(EJBHome ejbHome,
			   boolean isStateless,
			   Class homeInterfaceClass,
			   Class remoteInterfaceClass)
    {
	// Session form: the primary key class is null, which getPrimaryKeyClass guards.
	this(ejbHome, homeInterfaceClass, remoteInterfaceClass, null, true, isStateless);
    }

    public EJBHome getEJBHome()
    {
	return ejbHome;
    }

    public boolean isSession()
    {
	return isSession;
    }

    public boolean isStatelessSession()
    {
	return isStateless;
    }

    public Class getHomeInterfaceClass()
    {
	return homeInterfaceClass;
    }

    public Class getRemoteInterfaceClass()
    {
	return remoteInterfaceClass;
    }

    public Class getPrimaryKeyClass()
    {
	// Session beans have no primary key, so asking for one throws IllegalStateException instead of
	// returning null.
	if (isSession)
	{
	    throw new IllegalStateException(RB.getString(this, "JRunEJBMetaData.NoPrimaryKeys"));
	}
	return primaryKeyClass;
    }

    public boolean equals(Object obj)
    {
	boolean equals = false;
	if (this == obj)
	{
	    equals = true;
	}
	else if (obj instanceof JRunEJBMetaData)
	{
	    JRunEJBMetaData md = (JRunEJBMetaData)obj;
	    // Primary key classes are compared only for entity beans, because session metadata holds
	    // null there.
	    if (ejbHome.equals(md.getEJBHome()) && isSession == md.isSession() && isStateless == md.isStatelessSession() && homeInterfaceClass.equals(md.getHomeInterfaceClass()) && remoteInterfaceClass.equals(md.getRemoteInterfaceClass()) && (isSession() || primaryKeyClass.equals(md.getPrimaryKeyClass())))
		equals = true;
	}
	return equals;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
	// Fields must be read in the order writeObject writes them: two flags, remote name, home name,
	// key name for entities only, then the home handle.
	isSession = in.readBoolean();
	isStateless = in.readBoolean();
	ClassLoader loader = Thread.currentThread().getContextClassLoader();
	remoteInterfaceClass = loader.loadClass(in.readUTF());
	homeInterfaceClass = loader.loadClass(in.readUTF());
	if (!isSession)
	{
	    primaryKeyClass = loader.loadClass(in.readUTF());
	}
	HomeHandle homeHandle = (HomeHandle)in.readObject();
	ejbHome = homeHandle.getEJBHome();
	// narrow casts the handle's home to the home interface, as RMI-IIOP references require.
	ejbHome = (EJBHome)PortableRemoteObject.narrow(ejbHome, homeInterfaceClass);
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
	out.writeBoolean(isSession);
	out.writeBoolean(isStateless);
	// Names are written as strings, so the reader can resolve them with its own context class
	// loader.
	out.writeUTF(remoteInterfaceClass.getName());
	out.writeUTF(homeInterfaceClass.getName());
	if (!isSession)
	{
	    out.writeUTF(primaryKeyClass.getName());
	}
	out.writeObject(new HomeHandleImpl(ejbHome));
    }
}
