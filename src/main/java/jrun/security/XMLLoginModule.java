package jrun.security;

import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import solberel.logger.Logger;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * JAAS login module backed by a JRunUserManager: it checks a username and password, or in "ROLE"
 * mode checks that a principal holds at least one of a set of roles.
 */
public final class XMLLoginModule implements LoginModule
{
    private static String USER_MANAGER_NAME = "JRunUserManager";
    private String userManagerName = USER_MANAGER_NAME;
    protected Subject subject;
    protected CallbackHandler cbHandler;
    protected Map sharedState;
    protected Map options;
    protected String loginMode = "USER";   // default is user authentication
    
    // the authentication status
    private String username;
    private char[] password;
    private boolean succeeded = false;
    private boolean commitSucceeded = false;
    private Principal userPrincipal;
    JRunUserManager jum = null;
    Logger logger = null;
    
    
    /**
     * Initialize this <code>LoginModule</code>.
     *
     * @param subj the <code>Subject</code> to be authenticated. <p>
     *
     * @param cbh a <code>CallbackHandler</code> for communicating
     * with the end user (prompting for usernames and
     * passwords, for example). <p>
     *
     * @param sharedState shared <code>LoginModule</code> state. <p>
     *
     * @param options options specified in the login
     * <code>Configuration</code> for this particular
     * <code>LoginModule</code>.
     */
    public void initialize(Subject subj, CallbackHandler cbh, Map sharedState, Map options)
    {
        subject = subj;
        this.cbHandler = cbh;
        this.sharedState = sharedState;
        this.options = options;
        // Both options overwrite the field defaults; a missing key leaves the field null, and a
        // null mode leads login() to the password check.
        userManagerName = (String)options.get("userManagerName");
        loginMode = (String)options.get("mode");
        // The manager is looked up once per initialize; if it is null here, every later login()
        // throws.
        jum = JRunUserManagerService.getJRunUserManager(userManagerName);
	if(jum==null)
	    System.out.println(RB.getString(XMLLoginModule.class, "XMLLoginModule.errorGettingJRunUserManager"));
	
    }
    
    /**
     * Authenticate the user by prompting for a username and password,
     * or validate the user's roles when running in "ROLE" mode.
     *
     * @return true if the authentication or role check succeeded,
     * false otherwise.
     *
     * @exception LoginException if this <code>LoginModule</code>
     * is unable to perform the authentication.
     */
    public boolean login() throws LoginException
    {
	if (Trace.security)
	  Trace.trace("UserManager in XMLLoginModule: " + userManagerName);
	
	if (cbHandler == null)
        {
            throw new LoginException(RB.getString(XMLLoginModule.class, "XMLLoginModule.noCallBackHandlerAvailable"));
        }
	if(jum==null)
	    throw new LoginException(RB.getString(XMLLoginModule.class, "XMLLoginModule.errorGettingJRunUserManager"));

	// Only the exact, case-sensitive value "ROLE" selects the role check; any other value,
	// including null, authenticates by name and password.
	if("ROLE".equals(loginMode))
	{
	    return validateRole();
	}
	else
	    return loginUser();
    }
    
    protected boolean loginUser() throws LoginException
    {
        NameCallback n = new NameCallback("User Name - ", "Guest");
        PasswordCallback p = new PasswordCallback("Password - ", false);
        Callback[] callbacks = { n, p };
        
        try
        {
            cbHandler.handle(callbacks);
            username = n.getName();
	    // The password is copied before clearPassword() wipes the callback's array; if the handler
	    // supplied no password, the field keeps whatever it held before.
	    char[] tmpPassword = p.getPassword();
            if(tmpPassword!=null)
            {
                password = new char[tmpPassword.length];
                System.arraycopy(tmpPassword,0,password,0,tmpPassword.length);
                p.clearPassword();
            }
        }
        catch (IOException e)
        {
	    throw new LoginException(e.toString());
        }
        catch( UnsupportedCallbackException uce)
        {
            throw new LoginException(RB.getString(XMLLoginModule.class, "XMLLoginModule.unsupportedCallback", uce.getCallback()));
        }
	// succeeded is reset before the exception is rethrown so that commit() adds nothing; a null
	// principal from authenticate also counts as failure.
	try         {
	    // authenticate the user
	    userPrincipal = jum.authenticate(username,password);          succeeded = true;
	}
	catch(LoginException e)
	{
	    succeeded = false;
	    throw e;         
	}

	if(userPrincipal==null)
	    succeeded=false;
	return succeeded;
    }

    /**
     * The handler supplies both the principal and the candidate roles; the loop stops at the first
     * role the manager confirms, so an empty collection yields false.
     */
    protected boolean validateRole() throws LoginException
    {
        boolean userRoleFound = false;
	succeeded = false;
        RolesCallback rcb = new RolesCallback();
        Callback[] callbacks = { rcb };

        // Any exception other than the two rethrown below, including a null role collection, is
        // printed and the method returns false instead of throwing.
        try
        {
            cbHandler.handle(callbacks);
            userPrincipal = rcb.getPrincipal();
	    Collection rolesToCheck = rcb.getRoles();
	    Iterator i = rolesToCheck.iterator();
	    String thisRoleName;
	    while(i.hasNext() && !userRoleFound)
	    {
		    thisRoleName = (String)i.next();
		    if(!userRoleFound && jum.isUserInRole(userPrincipal, thisRoleName))
		      {
			  succeeded = true;
			  userRoleFound=true;
		      }
	    }
	    
        }
        catch (IOException e)
        {
	    throw new LoginException(e.toString());   
        }
        catch( UnsupportedCallbackException uce)
        {
            throw new LoginException(RB.getString(XMLLoginModule.class, "XMLLoginModule.unsupportedCallback", uce.getCallback()));
        }
        catch(Exception e)
            {e.printStackTrace();}

        return userRoleFound;
    }

    
    /**
     * <p>
     * This method is called if the LoginContext's
     * overall authentication succeeded
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
     * succeeded).
     *
     * <p> If this LoginModule's own authentication attempt
     * succeeded, then this method clears the saved credentials and
     * associates the authenticated principal with the <code>Subject</code>
     * located in the <code>LoginModule</code>.
     *
     * @exception LoginException if the commit fails.
     *
     * @return true if this LoginModule's own login and commit
     * attempts succeeded, or false otherwise.
     */


    public boolean commit() throws LoginException
    {
        // When this module's own login failed, the Subject is left untouched.
        if (succeeded == false)
        {
            return false;
        }
        else
        {
            // add a Principal (authenticated identity)
            // to the Subject
            username = null;
            password = null;
            // The contains check prevents the same principal from being added twice when one
            // Subject is committed more than once.
            if (userPrincipal!=null && !subject.getPrincipals().contains(userPrincipal))
                subject.getPrincipals().add(userPrincipal);
            commitSucceeded = true;
            return true;
        }
    }
    
    
    /**
     * <p>
     * This method is called if the LoginContext's
     * overall authentication failed.
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
     * did not succeed).
     *
     * <p> If this LoginModule's own authentication attempt
     * succeeded (checked by retrieving the private state saved by the
     * <code>login</code> and <code>commit</code> methods),
     * then this method cleans up any state that was originally saved.
     *
     * @exception LoginException if the abort fails.
     *
     * @return false if this LoginModule's own login attempt
     * failed, and true otherwise.
     */
    
    
    public boolean abort() throws LoginException
    {
        // Three cases: own login failed, login succeeded but commit never ran, or both succeeded
        // and the principal must be taken back out of the Subject.
        if (succeeded == false)
        {
            return false;
        }
        else if (succeeded == true && commitSucceeded == false)
        {
            // login succeeded but overall authentication failed
            succeeded = false;
            username = null;
            password = null;
            userPrincipal = null;
        }
        else
        {
            // overall authentication succeeded and commit succeeded,
            // but someone else's commit failed
        
            logout();
        }
        // Returns true whenever this module's own login had succeeded.
        return true;
    }
    
    
    /**
     * Logout the user.
     *
     * <p> This method removes the user principal
     * that was added by the <code>commit</code> method.
     *
     * @exception LoginException if the logout fails.
     *
     * @return true in all cases since this <code>LoginModule</code>
     * should not be ignored.
     */
    
    
    public boolean logout() throws LoginException
    {
        // Also runs from abort(); it returns true even if the principal was never in the Subject.
        subject.getPrincipals().remove(userPrincipal);
        username = null;
        password = null;
        userPrincipal = null;
        return true;
    }
}
