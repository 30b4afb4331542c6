package jrun.security;

import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import solberel.kernel.JRun;
import solberel.util.RB;

/**
 * JAAS login module with two modes: "ROLE" checks a run-as principal's groups against roles, any
 * other mode authenticates a user name and password.
 */
public class WindowsLoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler cbHandler;
    private Map sharedState;
    private Map options;
    private String username = null;
    private char[] password = null;
    String domainName = null;
    // initial state
    private boolean succeeded = false;
    private boolean commitSucceeded = false;

    // usually the login name of the user
    private SimplePrincipal userPrincipal;

    protected String loginMode = "USER"; // default to the standard user login

    /**<p>Initialize this <code>LoginModule</code>.
     * @param subj The <code>Subject</code> 
     * @param cbh The <code>CallbackHandler</code> 
     * @param sharedState State shared with other configured <code>LoginModules</code> 
     * @param options Options specified in the login
     * <code>Configuration</code> for this particular
     * <code>LoginModule</code>
     */
    public void initialize(Subject subj, CallbackHandler cbh, Map sharedState, Map options) {
        subject = subj;
        cbHandler = cbh;
        this.sharedState = sharedState;
        this.options = options;
        // A missing "mode" option leaves loginMode null, which login() treats as the standard user
        // login.
        loginMode = (String)options.get("mode");
        domainName = (String)options.get("domainName");
    }

    /** Retrieves the login info from a Callbackhandler
    * @return <code>true</code> if the login succeeded
    * Throws <code>LoginException</code> if there is an error
    * during login
    */
    public boolean login() throws LoginException {
        // Uses the XMLLoginModule resource bundle for this message.
        if (cbHandler == null) throw new LoginException(RB.getString(XMLLoginModule.class, "XMLLoginModule.noCallBackHandlerAvailable"));
        if ("ROLE".equals(loginMode)) {
            return validateRole(); // this is the Run As user
        } else {
            return loginUser(); // this is the standard user login
        }
    }

    protected boolean loginUser() throws LoginException {
        NameCallback n = new NameCallback("User Name - ", "Guest");
        javax.security.auth.callback.PasswordCallback p = new PasswordCallback("Password - ", false);
        Callback callbacks[] = {n, p};
        try {
            cbHandler.handle(callbacks);
            username = n.getName();
            char[] tmpPassword = p.getPassword(); // now get the password

            if (tmpPassword != null) {
                // hang on to the password for logout

                password = new char[tmpPassword.length];
                System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
                p.clearPassword();
            }
        } catch (java.io.IOException e) {
            throw new LoginException(e.toString());
        } catch (UnsupportedCallbackException uce) {
            throw new LoginException("Unsupported Callback: " + uce.getCallback());
        }

        succeeded = false;

        String user = username;
        // without a configured domain, the user name must be given as DOMAIN\\user
        if (domainName == null) {
            // For example "CORP\\alice" gives domain "CORP" and user "alice"; a name without a
            // backslash fails the login.
            int index = username.indexOf('\\');
            if (index == -1) {
                throw new LoginException(RB.getString(WindowsLoginModule.class, "WindowsLoginModule.NoDomainName"));
            }
            else {
                domainName = username.substring(0, index);
                user = username.substring(index+1, username.length());
            }
        }

        try {
            NTAuth ntauth = new NTAuth(domainName);
            // A null password here would throw NullPointerException, which the catch turns into
            // the generic login-failed message.
            succeeded = ntauth.AuthenticateUser(user, new String(password));
        }
        catch(Exception e) {
            // Any failure, including a rejected password, surfaces as this one message; the native
            // cause is not kept.
            throw new LoginException(RB.getString(WindowsLoginModule.class, "WindowsLoginModule.LoginFailed"));
        }

        return succeeded;
    }

    /** authenticate the user against the roles passed in
    * lookup groups for WindowsNTLM user, matching against roles passed
    */
    protected boolean validateRole() throws LoginException {

       boolean userRoleFound = false;

       RolesCallback rcb = new RolesCallback();
       Callback callbacks[] = { rcb };

       try {
           cbHandler.handle(callbacks);
           Principal p = rcb.getPrincipal();
           username = p.getName();

           Collection rolesToCheck = rcb.getRoles();

           // returns a listing of Windows NT groups for the user.
           NTAuth ntauth = new NTAuth(domainName);
           List groups = ntauth.GetUserGroups(username);

           // Role names are compared case-insensitively with group names; the search stops at the
           // first role that matches any group.
           Iterator i = rolesToCheck.iterator();
           while ((i.hasNext()) && (! userRoleFound)) {
               String thisRoleName = (String)i.next();

               int numberOfGroups = groups.size();
               for (int index = 0; index < numberOfGroups; index++) {
                   String groupName = (String)groups.get(index);
                   if (thisRoleName.equalsIgnoreCase(groupName)) {
                       succeeded = true;
                       userRoleFound = true;
                   }
               }
           }
       } catch (java.io.IOException e) {
           throw new LoginException(e.toString());
       } catch (UnsupportedCallbackException uce) {
           throw new LoginException(RB.getString(XMLLoginModule.class, "XMLLoginModule.unsupportedCallback", uce.getCallback()));
       } catch (Exception e) {
           // Any other failure, such as no groups or a null principal, is logged and the login
           // returns false rather than throwing.
           JRun.getLogger().logError(RB.getString(JDBCLoginModule.class, "JDBCLoginModule.errorValidatingRole"), e);
       }

      return userRoleFound;
    }

    /**
     * <p> After login this method must be called to commit the
     * authentication to the caller's Subject
     */
    public boolean commit() throws LoginException {

        if (succeeded == false) {
            return false;
        } else {
            // add a Principal (authenticated identity)
            // to the Subject
            userPrincipal = new SimplePrincipal(username);
            // Skips adding the principal when an equal one is already present, so repeated logins
            // do not duplicate it.
            if (!subject.getPrincipals().contains(userPrincipal))
                subject.getPrincipals().add(userPrincipal);
                // Indented as if inside the if, but it runs on every commit regardless of that
                // check.
                username = null;
            if (password != null) {
                // The array is dropped without being overwritten, unlike in logout, which blanks
                // each character first.
                password = null;
            }
            commitSucceeded = true;
            return true;
        }
    }

    public boolean abort() throws LoginException {

        // Returning false tells JAAS that this module's login did not succeed, so there is nothing
        // for it to undo.
        if (succeeded == false) return false;
        else if (succeeded == true && commitSucceeded == false) {
            // login succeeded but overall authentication
            // failed
            succeeded = false;
            username = null;
            if (password != null) {
                password = null;
            }
            userPrincipal = null;
        } else {
            // overall authentication succeeded and commit succeeded,
            // but someone else's commit failed
            logout();
        }
        return true;
    }

    /**
     * <p>Logout the user.
     */
    public boolean logout() throws LoginException {
        // Removes the principal from the Subject even if another module added an equal one.
        subject.getPrincipals().remove(userPrincipal);

        username = null;
        if (password != null) {
            for (int i = 0; i < password.length; i++)
                password[i] = ' ';
                password = null;
        }
        userPrincipal = null;
        return true;
    }
}
