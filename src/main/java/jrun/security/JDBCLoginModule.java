package jrun.security;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.sql.DataSource;

import jrun.naming.JndiSecurityHelper;

import solberel.kernel.JRun;
import solberel.util.RB;

/**
 * The JDBCLoginModule is a JAAS <code>LoginModule</code>
 * implementation that works against a JDBC datasource to
 * perform user authentication and role validation against
 * that datastore.  It can be configured with either
 * a datasource name (JNDI path) and a query string or a set
 * parameters such as table name, column name for the
 * <code>java.security.Principal</code> name, column name
 * for the account password or the user's roles.
 *
 * <p>The set of parameters that the JAAS configuration
 * file would require includes:
 *
 * <ol>
 *  <li><b>mode</b> - Indicates whether to perform user 
 *            authentication of role validation.
 *  <li><b>dataSourceJNDIName</b> - Full JNDI name to
 *           the datasource to connect to JDBC.
 *  <li><b>queryString</b> - Optionally specify the query
 *           to execute to authenticate a user or validate
 *           a role.
 *  <li><b>tableName</b> - Optional name of table to query if
 *        queryString is not specified.
 *  <li><b>userNameColumn</b> - Optional name of userName
 *        column in the specified table of queryString is
 *        not specified.
 *  <li><b>passwordColumn</b> - Optional name of password
 *        column in the specified table of queryString is
 *        not specified.
 *  <li><b>roleColumn</b> - Optional name of role
 *        column in the specified table of queryString is
 *        not specified.
 * </ol>
 *
 * @see    javax.security.auth.spi.LoginModule 
 */
public class JDBCLoginModule
implements LoginModule
{
	private Subject subject;
	private CallbackHandler cbHandler;
	private Map sharedState;
	private Map options;

	private String queryString = null;
	private String userColumn = null;
	private String passwordColumn = null;
	private String tableName = null;
	private String roleColumn = null;
	private String username = null;
	private char[] password = null;
	String dsJndiName = null; 
	private boolean succeeded = false;
	private boolean commitSucceeded = false;
	private SimplePrincipal userPrincipal;
	/**
	 * Defaults to USER when the options hold no mode. Only "ROLE" selects role validation in
	 * login.
	 */
	protected String loginMode = "USER";

	public void initialize(Subject subj,
						   CallbackHandler cbh,
						   Map sharedState,
						   Map options)
	{
		subject = subj;
		cbHandler = cbh;
		this.sharedState = sharedState;
		this.options = options;

		if (options.get("mode") != null) loginMode = (String)options.get("mode");
		dsJndiName = (String)options.get("dataSourceJNDIName");
		queryString = (String)options.get("queryString");
		tableName = (String)options.get("tableName");
		userColumn = (String)options.get("userNameColumn");

		// Only one of passwordColumn and roleColumn is read, chosen by the mode.
		if (loginMode.equals("USER"))
			passwordColumn = (String)options.get("passwordColumn");
		else
			roleColumn = (String)options.get("roleColumn");
	} // initialize

	/**
	 * Attempt authentication, obtaining the username and
	 * password from the configured CallbackHandler
	 *
	 * @exception LoginException - If authentication fails
	 */
	public boolean login() throws LoginException
	{
		// Both modes rely on the handler to supply the name, the password or the roles.
		if (cbHandler == null)
		{
			throw new LoginException(
				RB.getString(XMLLoginModule.class,
					"XMLLoginModule.noCallBackHandlerAvailable"));
		}

		if (loginMode.equals("ROLE"))
			return validateRole();

		return loginUser();
	} // login

	/**
	 * Performs the actual validation or authentication
	 *
	 * @exception LoginException - If authentication fails
	 */
	protected boolean loginUser()
	throws LoginException
	{
		// "Guest" is the default name offered to the handler.
		NameCallback n = 
			new NameCallback("User Name - ", "Guest");
		PasswordCallback p =
			new PasswordCallback("Password - ", false);

		Callback[] callbacks = {n, p};
		try
		{
			cbHandler.handle(callbacks);
			username = n.getName();
			char[] tmpPassword = p.getPassword();
			if (tmpPassword != null)
			{
				// Copied so that the callback's own buffer can be cleared straight away.
				password = new char[tmpPassword.length];
				System.arraycopy(tmpPassword, 0, password, 0,
					tmpPassword.length);
				p.clearPassword();
			}
		}
		catch (java.io.IOException e)
		{
			throw new LoginException(e.toString());
		}
		catch (UnsupportedCallbackException uce)
		{
			throw new LoginException("Unsupported Callback: " +
				uce.getCallback());
		}

		String passwordFromDB = getUserPassword();

		succeeded = true;
		String pw = new String(password);
		// Both sides are trimmed first, so leading and trailing whitespace does not affect the
		// match.
		succeeded = pw.trim().equals(passwordFromDB.trim());

		if (!succeeded)
			throw new LoginException(
				RB.getString(XMLLoginModule.class,
				"XMLLoginModule.LoginFailed"));

		return succeeded;
	} // loginUser

	/**
	 * Performs the validation of a user's roles
	 *
	 * @exception LoginException - If authentication fails
	 */
	protected boolean validateRole()
	throws LoginException
	{
		// Returns true when any role from the callback also appears among the database rows.
		// Failures other than IOException and an unsupported callback are logged and give false.
		boolean userRoleFound = false;
		RolesCallback rcb = new RolesCallback();
		Callback[] callbacks = {rcb};
		try
		{
			cbHandler.handle(callbacks);
			Principal p = rcb.getPrincipal();
			username = p.getName();
			Collection rolesToCheck = rcb.getRoles();

			// Get the roles from the DB
			ArrayList rolesFromDatabase = getUserRoles();
			Iterator i = rolesToCheck.iterator();

			// Test each role
			while (i.hasNext() && !userRoleFound)
			{
				String thisRoleName = (String)i.next();
				int numberOfRolesFromDB = rolesFromDatabase.size();
				for (int index = 0; index < numberOfRolesFromDB; index++)
				{
					String dbRoleName = (String)rolesFromDatabase.get(index);
					if (thisRoleName.equals(dbRoleName))
					{
						// User is in role
						succeeded = true;
						userRoleFound = true;
					}
				}
			}
		}
		catch (java.io.IOException e)
		{
			throw new LoginException(e.toString());
		}
		catch (UnsupportedCallbackException uce)
		{
			throw new LoginException(
				RB.getString(XMLLoginModule.class,
				"XMLLoginModule.unsupportedCallback",
				uce.getCallback()));
		}
		catch (Exception e)
		{
			JRun.getLogger().logError(
				RB.getString(JDBCLoginModule.class,
				"JDBCLoginModule.errorValidatingRole"), e);
		}

		return userRoleFound;
	} // validateRole

	/**
	 * Returns the password for a particular user
	 * from the datastore
	 */
	protected String getUserPassword()
	throws LoginException
	{
		Connection conn = null;
		PreparedStatement ps = null;
		String passwordFromResult = null;

		try
		{
			//
			// Get connection to DB
			Context ctx = JndiSecurityHelper.getInitialContext(null);
			DataSource ds = (DataSource)ctx.lookup(dsJndiName);
			conn = ds.getConnection();

			//
			// Prepare the query statement
			if (queryString != null)
			{
				ps = conn.prepareStatement(queryString);
				ps.setString(1, username);
			}
			else
			{
				// The built query is stored in queryString, so later calls on this instance take
				// the first branch and reuse it. Example: columns pwd and name in table users give
				// "select pwd from users where name=?".
				queryString = "select " + passwordColumn + " from " +  
					tableName + " where " +
					userColumn + "=?";

				ps = conn.prepareStatement(queryString);
				ps.setString(1, username);
			}

			//
			// Execute the query
			ResultSet rs = ps.executeQuery();

			//
			// Check results
			if (!rs.next())
			{
				// No matching row means the user does not exist. This exception is not caught
				// below, so it reaches the caller unchanged.
				throw new FailedLoginException(
					RB.getString(JDBCLoginModule.class,
						"JDBCLoginModule.userNameNotFound"));
			}

			// Only the first column of the first row is used.
			passwordFromResult = rs.getString(1);
			rs.close();
		}
		catch (NamingException ex)
		{
			throw new LoginException(ex.toString(true));
		}
		catch (SQLException ex)
		{
			throw new LoginException(ex.toString());
		}
		finally
		{
			// Runs on every path, so the statement and connection are closed even when the lookup
			// or query throws.
			connCleanup(ps, conn);
		}

		return passwordFromResult;
	} // getUserPassword

	/**
	 * Returns an ArrayList of roles for a
	 * particular user from the datastore
	 */
	protected ArrayList getUserRoles()
	throws LoginException
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ArrayList rolesFromDB = new ArrayList();

		try
		{
			//
			// Get connection to DB
			Context ctx = JndiSecurityHelper.getInitialContext(null);

			DataSource ds = (DataSource)ctx.lookup(dsJndiName);
			conn = ds.getConnection();

			//
			// Prepare the query statement
			if (queryString != null)
			{
				ps = conn.prepareStatement(queryString);
				ps.setString(1, username);
			}
			else
			{
				queryString = "select " + roleColumn + " from " +  
					tableName + " where " +
					userColumn + "=?";

				ps = conn.prepareStatement(queryString);
				ps.setString(1, username);
			}

			ResultSet results = ps.executeQuery();

			// Place the roles into the ArrayList
			String dbRolename = null;
			// Each row adds one role; a user with no rows gets an empty list.
			while (results.next())
			{
				dbRolename = results.getString(1);
				rolesFromDB.add(dbRolename);
			}

			results.close();
		}
		catch (NamingException ex)
		{
			throw new LoginException(ex.toString(true));
		}
		catch (SQLException ex)
		{
			throw new LoginException(ex.toString());
		}
		finally
		{
			connCleanup(ps, conn);
		}

		return rolesFromDB;
	} // getUserRoles

	/**
	 * Closes the connection to the underlying datastore
	 */
	protected void connCleanup(PreparedStatement ps, Connection conn)
	{
		if (ps != null)
		{
			try
			{
				ps.close();
			}
			catch (SQLException e)
			{
			}
		}
		if (conn != null)
		{
			try
			{
				conn.close();
			}
			catch (SQLException ex)
			{
			}    
		}
	} // connCleanup

	/**
	 * Commit the authentication state 
	 * 
	 * @exception LoginException - If authentication fails
	 */
	public boolean commit() throws LoginException
	{
		// Adds the principal only once and drops the name and password references held since
		// login.
		if (!succeeded)
			return false;

		userPrincipal = new SimplePrincipal(username);
		if (!subject.getPrincipals().contains(userPrincipal))
			subject.getPrincipals().add(userPrincipal);

		username = null;
		password = null;
		commitSucceeded = true;
		return true;
	} // commit

	/**
	 * Abort the authentication state 
	 * 
	 * @exception LoginException - If authentication fails
	 */
	public boolean abort() throws LoginException
	{
		// Three cases: login failed; login succeeded but commit did not, where the state is just
		// reset; or commit succeeded, which is undone through logout.
		if (!succeeded)
			return false;
		else if (succeeded && !commitSucceeded)
		{
			succeeded = false;
			username = null;
			if (password != null)
				password = null;
			userPrincipal = null;
		}
		else
			logout();

		return true;
	} // abort

	/**
	 * Log out the authentication state 
	 * 
	 * @exception LoginException - If logout fails
	 */
	public boolean logout() throws LoginException
	{
		subject.getPrincipals().remove(userPrincipal);
		username = null;
		if (password != null)
		{
			// Overwrites the password characters before dropping the array.
			for (int i = 0; i < password.length; i++)
				password[i] = ' ';
			password = null;
		}
		userPrincipal = null;
		return true;
	} // logout
} // JDBCLoginModule
