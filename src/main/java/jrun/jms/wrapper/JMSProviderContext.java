/*
 * Acts as a JNDI Context that passes every operation straight to the context held in m_delegate,
 * and as a Referenceable whose Reference can rebuild it from its provider URL. Neither constructor
 * sets m_delegate, so it must be assigned through the protected field before any Context method is
 * called; until then each one throws NullPointerException. getReference works without a delegate.
 */
package jrun.jms.wrapper;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * JMSProviderContext is an implementation of the Context interface
 * that forwards every call to a delegate context and can be
 * referenced through its provider URL.
 *
 */
public class JMSProviderContext
	implements Context, Referenceable
{

	// Attributes
	protected Context m_delegate = null;
	/**
	 * Starts empty, so an instance made with the no-arg constructor yields a Reference whose
	 * "providerUrl" address holds the empty string.
	 */
	protected String m_providerURL = "";

	//Constructor

	public JMSProviderContext()
	{
		super();
	}

	public JMSProviderContext(String providerURL)
	{
		super();
		// Stored as given. A null URL is not checked here and is carried into the StringRefAddr by
		// getReference.
		m_providerURL = providerURL;
	}

	// Methods

	public Reference getReference()
	{
		Reference _currRef = null;
		// getClass() records the runtime class, so a subclass's Reference names the subclass. The
		// factory class is loaded on the first call and cached in the static field for later
		// calls. The null factory location tells JNDI to load the factory from the local class
		// path.
		_currRef = new Reference(getClass().getName(),
								new StringRefAddr("providerUrl", m_providerURL),
								(jmsContextProviderFactoryClass !=null?jmsContextProviderFactoryClass:(jmsContextProviderFactoryClass=classForName("jrun.jms.wrapper.JmsContextProviderFactory"))).getName(),
								null);
		return _currRef;
	}


	//
	// Context Delegate Methods
	//
	public Object addToEnvironment(String propName, Object propVal) throws NamingException
	{
		// Any NamingException from the delegate reaches the caller unchanged; every method below
		// follows the same pattern.
		return m_delegate.addToEnvironment(propName, propVal);
	}

	public void bind(Name name, Object obj) throws NamingException
	{
		m_delegate.bind(name, obj);
	}

	public void bind(String name, Object obj) throws NamingException
	{
		m_delegate.bind(name, obj);
	}

	public void close() throws NamingException
	{
		m_delegate.close();
	}

	public Name composeName(Name name, Name prefix) throws NamingException
	{
		return m_delegate.composeName(name, prefix);
	}

	public String composeName(String name, String prefix) throws NamingException
	{
		return m_delegate.composeName(name, prefix);
	}

	public Context createSubcontext(Name name) throws NamingException
	{
		return m_delegate.createSubcontext(name);
	}

	public Context createSubcontext(String name) throws NamingException
	{
		return m_delegate.createSubcontext(name);
	}

	public void destroySubcontext(Name name) throws NamingException
	{
		m_delegate.destroySubcontext(name);
	}

	public void destroySubcontext(String name) throws NamingException
	{
		m_delegate.destroySubcontext(name);
	}

	public Hashtable getEnvironment() throws NamingException
	{
		return m_delegate.getEnvironment();
	}

	public String getNameInNamespace() throws NamingException
	{
		return m_delegate.getNameInNamespace();
	}

	public NameParser getNameParser(Name name) throws NamingException
	{
		return m_delegate.getNameParser(name);
	}

	public NameParser getNameParser(String name) throws NamingException
	{
		return m_delegate.getNameParser(name);
	}

	public NamingEnumeration list(Name name) throws NamingException
	{
		return m_delegate.list(name);
	}

	public NamingEnumeration list(String name) throws NamingException
	{
		return m_delegate.list(name);
	}

	public NamingEnumeration listBindings(Name name) throws NamingException
	{
		return m_delegate.listBindings(name);
	}

	public NamingEnumeration listBindings(String name) throws NamingException
	{
		return m_delegate.listBindings(name);
	}

	public Object lookup(Name name) throws NamingException
	{
		return m_delegate.lookup(name);
	}

	public Object lookup(String name) throws NamingException
	{
		return m_delegate.lookup(name);
	}

	public Object lookupLink(Name name) throws NamingException
	{
		return m_delegate.lookupLink(name);
	}

	public Object lookupLink(String name) throws NamingException
	{
		return m_delegate.lookupLink(name);
	}

	public void rebind(Name name, Object obj) throws NamingException
	{
		m_delegate.rebind(name, obj);
	}

	public void rebind(String name, Object obj) throws NamingException
	{
		m_delegate.rebind(name, obj);
	}

	public Object removeFromEnvironment(String propName) throws NamingException
	{
		return m_delegate.removeFromEnvironment(propName);
	}

	public void rename(Name oldName, Name newName) throws NamingException
	{
		m_delegate.rename(oldName, newName);
	}

	public void rename(String oldName, String newName) throws NamingException
	{
		m_delegate.rename(oldName, newName);
	}

	public void unbind(Name name) throws NamingException
	{
		m_delegate.unbind(name);
	}

	public void unbind(String name) throws NamingException
	{
		m_delegate.unbind(name);
	}



	/**
	 * Holds the factory Class after its first load. Access is unsynchronized, so two threads may
	 * both load it on the first calls; each gets the same Class and the result is the same.
	 */
	private static Class jmsContextProviderFactoryClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError. This lets
	 * getReference, which declares no exceptions, still fail loudly if the factory class cannot be
	 * found.
	 */
	static Class classForName( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch ( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

}
