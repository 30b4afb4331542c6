package jrun.jms.security;

import javax.naming.NamingException;

import jrun.naming.NamingService;
import jrun.security.JRunSecurityManager;
import jrun.security.JRunUserManager;

import solberel.kernel.ServiceAdapter;
import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * The JMSSecurityManager service handles authentication
 * of JMS users.
 */
public class JMSSecurityManager
	extends ServiceAdapter
	implements JMSSecurityManagerItf, JMSSecurityManagerMBean
{


	// Static Attributes /////////////////////////////////////////////////////

	/**
	 * the service managed instance; allow a central registry access avoiding useless lookups
	 */
	public static JMSSecurityManager m_instance = null;

	// Constructors //////////////////////////////////////////////////////////

	public JMSSecurityManager()
	{
		// No state is set up here; the instance becomes reachable through instance() only once
		// start() has run.
		super();
	}


	// Service Interface Methods /////////////////////////////////////////////

	/*
	 * Keeps this instance as the central one, then starts the service.
	 * @see solberel.kernel.ServiceAdapter#start()
	 */
	public void start() throws Exception
	{
		// keep obtained instance
		m_instance = this;
		super.start();
	}


	/**
	 * Get the JMSSecurityManager service.
	 * @return <code>JMSSecurityManagerItf</code> the JMSSecurityManager,
	 * or <code>null</code> (an error is logged) if the service is not available.
	 */
	public static JMSSecurityManagerItf instance()
	{
		// Callers must handle null: anything other than a started instance with status 3 yields
		// null and only logs an error.
		JMSSecurityManagerItf _inst = null;

		// first check if available
		if (m_instance != null &&
			 m_instance.status==3 &&
			 m_instance.status<5)
		{
			_inst = m_instance;
		}
		else
		{
			// log error
			Logger logger = LoggerService.createDefaultLogger();
			logger.logError(RB.getString(JMSSecurityManager.class,
				"jms.security.JmsSecurityServiceNotAvailable") );
		}

		return _inst;
	}


	// Public Methods ////////////////////////////////////////////////////////

	/**
	 * Used to authenticate a user.
	 * @param name       <code>String</code> user name
	 * @param password   <code>String</code> a password
	 */
	public void authenticate( String name
		, String password ) throws javax.jms.JMSSecurityException
	{
		// When the naming lookup fails, _sm is null and the call below throws inside the try, so
		// it still surfaces as a JMSSecurityException.
		jrun.security.JRunSecurityManager _sm = null;
		_sm = getSecurityManager();

		try
		{
			_sm.authenticateSecurityContext( name, password );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			// Every failure, including a missing security manager, is reported as a
			// JMSSecurityException naming the user and carrying the cause's message.
			throw new javax.jms.JMSSecurityException(RB.getString(this,"jms.security.FailedToAuthenticateUser",
					name, ex.getLocalizedMessage()));
		}

	}


	// Private Methods ///////////////////////////////////////////////////////

	/**
	 * Get a reference to the jrun.security.JRunUserManager
	 */
	private JRunUserManager getUserManager()
	{
		JRunUserManager _um = null;

		try
		{
			_um = ( JRunUserManager )NamingService
						.lookupInServerContext( "JRunUserManager" );
		}
		catch ( NamingException ne )
		{
			_um = null;
		}

		return _um;
	}


	/**
	 * Get a reference to the jrun.security.JRunSecurityManager
	 */
	private JRunSecurityManager getSecurityManager()
	{
		JRunSecurityManager _sm = null;

		try
		{
			_sm = ( JRunSecurityManager )NamingService
						.lookupInServerContext( "JRunSecurityManager" );
		}
		catch ( NamingException ne )
		{
			_sm = null;
		}

		return _sm;
	}


}
