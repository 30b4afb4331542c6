/*
 * Authenticates a caller against database rows by following the login module lifecycle. initialize
 * stores the options, login checks the caller in one of two ways and records the outcome in
 * succeeded, and commit, abort or logout then act on that flag. Both checks get a connection from
 * a DataSource looked up by JNDI name and run one query whose single parameter is bound to the
 * user name. They then release the statement and connection in connCleanup. The query text,
 * whether given as an option or built from the table and column options, is kept in queryString
 * and reused on later calls to the same instance.
 */
package jrun.samples.security;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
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

import jrun.security.RolesCallback;
import jrun.security.SimplePrincipal;

import solberel.kernel.JRun;
import solberel.logger.LoggerServiceMBean;
import solberel.util.RB;

/**
 * This is a sample login module that validates users using a JDBC compliant database
 *
 * The module can be used in two modes: User mode and Role mode. In User mode, the
 * JDBC login module takes the username/password from the user and compares the password
 * with the one stored in the database. In Role mode, the login module does not validate
 * the password; it checks whether any of the caller's roles is stored in the database for
 * that user. On success, commit adds a principal with the name 'username'.
 *
 * The JDBC connection used in this class comes from a datasource looked up through JNDI.
 * Table, column and query settings are taken from the module options.
 */
public class SampleJDBCLoginModule implements LoginModule {

    private Subject subject;

    private CallbackHandler cbHandler;
    private Map sharedState;
    private Map options;

    /**
     * Either given whole as the queryString option with a single ? for the user name, or built on
     * first use from tableName, userNameColumn and the password or role column.
     */
    private String queryString   = null;
    private String userColumn    = null;
    private String passwordColumn= null;
    private String tableName     = null;
    private String roleColumn    = null;

    /**
     * When databaseUserId is set, connections are opened with this pair; otherwise the
     * DataSource's own credentials apply.
     */
    private String dbUserId      = null;
    private String dbPassword    = null;

    private String username;
    /**
     * Copy of the entered password, kept as a char array so logout can overwrite it.
     */
    private char[] password = null;
    String dsJndiName = null;

    /**
     * Set by loginUser or validateRole and read by commit and abort to decide whether to add or
     * discard the principal.
     */
    private boolean succeeded      = false;
    private boolean commitSucceeded= false;

    private SimplePrincipal userPrincipal;

    /*
     * Two modes - "USER" and "ROLE". In USER mode the user is REQUIRED to supply
     * username and password. ROLE mode validates only roles.
     */
    protected String loginMode  = "USER";

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map optionsMap) {

		this.subject      = subject;
		this.cbHandler    = callbackHandler;
		this.sharedState  = sharedState;
		this.options      = optionsMap;

        // Without the mode option the module stays in USER mode.
        if (options.get("mode") != null) this.loginMode = (String) options.get("mode");

        this.dbUserId  = (String) this.options.get("databaseUserId");
        this.dbPassword= (String) this.options.get("databasePassword");

        dsJndiName = (String) options.get("dataSourceJNDIName");

        queryString   = (String) options.get("queryString");
        tableName     = (String) options.get("tableName");
        userColumn    = (String) options.get("userNameColumn");
        // Only the exact value USER reads passwordColumn; every other mode reads roleColumn.
        // login, in turn, sends only ROLE to validateRole.
        if(loginMode.equals("USER"))
            passwordColumn= (String) options.get("passwordColumn");
        else
            roleColumn    = (String) options.get("roleColumn");

        ((LoggerServiceMBean) JRun.getLogger()).logInfo("*** SampleJDBCLoginModule: initialize");
    }

    public boolean login() throws LoginException {

        // With no handler there is no way to ask for credentials, so login fails at once.
        if(cbHandler == null) throw new LoginException (RB.getString(SampleJDBCLoginModule.class, "SampleJDBCLoginModule.noCallBackHandlerAvailable"));

        ((LoggerServiceMBean) JRun.getLogger()).logInfo("*** SampleJDBCLoginModule: login. Mode is: " + loginMode);

        if(loginMode.equals("ROLE"))
            return(validateRole());
        else
            return(loginUser());

    }

    protected boolean loginUser() throws LoginException {

        NameCallback  nc = new NameCallback("User Name - ", "Guest");
        PasswordCallback pwc = new PasswordCallback("Password - " , false);
        Callback[] callbackArray = new Callback[] { nc, pwc};

        try {
            cbHandler.handle(callbackArray);
            // Leading and trailing spaces of the name are dropped before the database lookup.
            username = nc.getName().trim();
            ((LoggerServiceMBean) JRun.getLogger()).logInfo("*** loginUser(): user logging in is: " + username );
            char[] tmpPassword = pwc.getPassword();
            if(tmpPassword != null) {
                // The password is copied and the callback's copy cleared, so only this module
                // holds it afterwards.
                this.password = new char[tmpPassword.length];
                System.arraycopy(tmpPassword, 0, this.password, 0, tmpPassword.length);
                pwc.clearPassword();
            }
        }
        catch (IOException  e) { throw new LoginException(e.toString()); }
        catch (UnsupportedCallbackException e) {
            throw new LoginException(RB.getString(SampleJDBCLoginModule.class, "SampleJDBCLoginModule.unsupportedCallBack"));
        }

        /* We have the username. Get the stored password for this user and compare with the one passed */
        String userPwd = this.getUserPassword().trim();

        ((LoggerServiceMBean) JRun.getLogger()).logInfo("*** loginUser(): password read from db");

        // Starts from success and clears it on a length mismatch or the first differing char.
        // Example: a stored 'abc ' is trimmed to 'abc', so an entered 'abc' matches, 'abd' fails
        // at index 2 and 'abcd' fails on length. The entered password itself is not trimmed.
        succeeded = true;
        char[] pwd = userPwd.toCharArray();
        if(this.password.length == pwd.length) {
            for(int i=0; i< pwd.length; i++) {
                if(this.password[i] != pwd[i]) {
                    succeeded = false;
                    break;
                }
            }
        }
        else succeeded = false;

        return(succeeded);

    }

    protected boolean validateRole() throws LoginException {

        boolean roleExists = false;

        ((LoggerServiceMBean) JRun.getLogger()).logInfo("*** validateRole()");

        /* username and roles are handled by the RolesCallback */
        RolesCallback rcb = new RolesCallback();
        // The RolesCallback supplies both the principal name and the caller's roles.
        Callback[] callbackArray = new Callback[] { rcb };

        try {

            cbHandler.handle(callbackArray);
            username = rcb.getPrincipal().getName().trim();
            Collection userRoles = rcb.getRoles();

            ArrayList dbRoles = getUserRoles();
            // The outer loop stops after the first caller role found among the database roles.
            // Database values are trimmed before comparing; caller roles are not.
            for ( Iterator iter = userRoles.iterator(); iter.hasNext() && !roleExists; ) {
                String roleV = (String)iter.next();
                int sz = dbRoles.size();
                for(int i=0; i<sz; i++) {
                    if(roleV.equals(((String) dbRoles.get(i)).trim())) {
                        roleExists = true;
                        succeeded  = true;
                    }
                }
            }
        }
        catch (IOException  e) { throw new LoginException(e.toString()); }
        catch (UnsupportedCallbackException e) {
            throw new LoginException(RB.getString(SampleJDBCLoginModule.class, "SampleJDBCLoginModule.unsupportedCallBack"));
        }
        catch (Exception e) {
            ((LoggerServiceMBean) JRun.getLogger())
                .logError(RB.getString(SampleJDBCLoginModule.class, "SampleJDBCLoginModule.errorValidatingRole"), e);
        }

        // An empty role list from getUserRoles raises a FailedLoginException, which the general
        // catch above logs, so the method returns false instead of throwing.
        return (roleExists);
    }

    protected String getUserPassword() throws LoginException {

		PreparedStatement pstmt  = null;
		Connection c             = null;
		String userPwd           = null;
        InitialContext ic;

		try {
            ic = new InitialContext();
            DataSource ds = (DataSource) ic.lookup(dsJndiName);
            if(dbUserId != null) c = ds.getConnection(dbUserId, dbPassword);
            else c = ds.getConnection();

            // A configured query takes precedence and must take the user name as its only
            // parameter.
            if(queryString != null) {
                pstmt = c.prepareStatement(queryString);
                pstmt.setString(1, username);
            }
            else {
                StringBuffer sb = new StringBuffer();
                sb.append("select ")
                  .append(passwordColumn)
                  .append(" from ")
                  .append(tableName)
                  .append(" where ")
                  .append(userColumn)
                  .append("=?");

                // Example: passwordColumn pwd, tableName users and userNameColumn name give select
                // pwd from users where name=?. The result is stored, so later calls on this
                // instance skip this branch.
                queryString = sb.toString();
                pstmt = c.prepareStatement(queryString);
                pstmt.setString(1, username);
            }

            ResultSet rs = pstmt.executeQuery();

            // No row means an unknown user; only the first column of the first row is used.
            if(!rs.next()) throw new FailedLoginException(RB.getString(SampleJDBCLoginModule.class, "SampleJDBCLoginModule.userNameNotFound"));
           	userPwd = rs.getString(1);
            rs.close();

        }
        catch (NamingException e) { throw new LoginException(e.toString(true)); }
        catch (SQLException e)    { throw new LoginException(e.toString()); }
        finally {
            // Runs on every path, including the not-found exception, so the statement and
            // connection are released.
            connCleanup(pstmt, c);
        }

        return(userPwd);
    }

    /**
     * Returns every value of the first result column for the user's rows, in result order.
     */
    protected ArrayList getUserRoles() throws LoginException {

		PreparedStatement pstmt  = null;
		Connection c             = null;
		ResultSet rs             = null;
		ArrayList rArray           = new ArrayList();

        InitialContext ic;

		try {
            ic = new InitialContext();
            DataSource ds = (DataSource) ic.lookup(dsJndiName);
            if(dbUserId != null) c = ds.getConnection(dbUserId, dbPassword);
            else c = ds.getConnection();

            if(queryString != null) {
                pstmt = c.prepareStatement(queryString);
                pstmt.setString(1, username);
            }
            else {
                StringBuffer sb = new StringBuffer();
                sb.append("select ")
                  .append(roleColumn)
                  .append(" from ")
                  .append(tableName)
                  .append(" where ")
                  .append(userColumn)
                  .append("=?");

                queryString = sb.toString();
                pstmt = c.prepareStatement(queryString);
                pstmt.setString(1, username);
            }

            rs = pstmt.executeQuery();

            while (rs.next()) rArray.add(rs.getString(1));
            rs.close();
            // An empty result counts as an unknown user.
            if(rArray.isEmpty()) throw new FailedLoginException(RB.getString(SampleJDBCLoginModule.class, "SampleJDBCLoginModule.userNameNotFound"));
        }
        catch (NamingException e) { throw new LoginException(e.toString(true)); }
        catch (SQLException e)    { throw new LoginException(e.toString()); }
        finally {
            connCleanup(pstmt, c);
        }

        return(rArray);
    }

    /**
     * Close errors are ignored so cleanup never replaces an exception already propagating from the
     * caller's try block.
     */
    protected void connCleanup(PreparedStatement pstmt, Connection c) {

        if (pstmt != null) try {pstmt.close();} catch(SQLException ex) {}
        if (c != null) try {c.close();} catch(SQLException ex) {}
    }

    public boolean commit() throws LoginException {

        // Nothing is added to the subject when login failed.
        if(!succeeded) return false;
        else {
            userPrincipal = new SimplePrincipal(username);
            // The contains check keeps a principal equal to this one from being added twice.
            if (!subject.getPrincipals().contains(userPrincipal)) subject.getPrincipals().add(userPrincipal);

            // Credentials are dropped once the principal is in place; here the password array is
            // released without being overwritten.
            username = null;
            password = null;
            commitSucceeded = true;

            return true;
        }
	}

    /**
     * Three cases: if login failed it returns false; if login passed but commit did not, local
     * state is discarded; if commit passed, logout removes the principal from the subject.
     */
    public boolean abort() throws LoginException {

        if(!succeeded)
            return(false);
        else if (succeeded == true && commitSucceeded == false) {
            succeeded = false;
            username = null;
            if(password != null) {
                this.password = null;
            }
            userPrincipal = null;
        }
        else logout();
        return true;
    }

    public boolean logout() throws LoginException {

        // Removes the principal that commit added to the subject.
        subject.getPrincipals().remove(userPrincipal);
        username = null;
        if(password != null) {
            // Each char is overwritten before the array is dropped, so the password text does not
            // remain in it.
            for (int i = 0; i < password.length; i++) password[i] = ' ';
            password = null;
        }

        userPrincipal = null;

        return true;
    }
}
