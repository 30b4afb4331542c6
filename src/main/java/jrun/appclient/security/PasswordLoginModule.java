/*
 * A JAAS login module that asks its callback handler for a name and password. On commit it adds a
 * SimplePrincipal and the password, as a String private credential, to the subject. An int status
 * tracks the phases: initialize, login, then commit or abort, then logout, and each method checks
 * the status before it acts. authenticate accepts every name, and a null name becomes
 * "anonymus-guest" with an empty password.
 */
package jrun.appclient.security;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import jrun.security.SimplePrincipal;

import solberel.util.RB;

public class PasswordLoginModule implements LoginModule {
  public static final int UNINITIALIZED = 0;
  public static final int INITIALIZED = 1;
  public static final int AUTHENTICATION_IN_PROGRESS = 2;
  public static final int AUTHENTICATION_FAILED = 3;
  public static final int AUTHENTICATION_SUCCEEDED = 4;
  public static final int AUTHENTICATION_COMMITED = 5;
  public static final int LOGOUT = 6;
  public static final int K_NOT_USED = -1;

  private Subject m_subject;
  private CallbackHandler m_callbackHandler;
  private Map m_sharedState;
  private Map m_options;
  private int m_status = UNINITIALIZED;

  public PasswordLoginModule() {
  }

  public void initialize(Subject subject,
                         CallbackHandler callbackHandler,
                         Map sharedState,
                         Map options) {
    // Only the first call takes effect; later calls keep the original subject, handler and maps.
    if (m_status == UNINITIALIZED) {
      m_subject = subject;
      m_callbackHandler = callbackHandler;
      m_sharedState = sharedState;
      m_options = options;
      m_status = INITIALIZED;
    }
  }

  public boolean login() throws LoginException {
    boolean _result = false;
    if (m_callbackHandler == null) {
      throw new LoginException(RB.getString(this,
          "PasswordLoginModule.NoCallbackHandler"));
    }
    // Login may start fresh, retry after a failure or follow a logout. Any other state, such as in
    // progress, succeeded or committed, throws.
    if (m_status != INITIALIZED && m_status != AUTHENTICATION_FAILED &&
        m_status != LOGOUT) {
      throw new LoginException(RB.getString(this,
          "PasswordLoginModule.InvalidState",
                                            "m_status=" + m_status));
    }

    // Set before prompting, so a second login call made during the prompt fails the state check.
    m_status = AUTHENTICATION_IN_PROGRESS;

    Callback[] _callBacks = new Callback[2];
    _callBacks[0] = new NameCallback(RB.getString(this,
        "PasswordLoginModule.UserNamePrompt"));
    _callBacks[1] = new PasswordCallback(RB.getString(this,
        "PasswordLoginModule.PasswordNamePrompt"), true);

    try {
      m_callbackHandler.handle(_callBacks);
      m_userName = ( (NameCallback) _callBacks[0]).getName();
      // Example: if the handler leaves the name null, the user becomes "anonymus-guest" with an
      // empty password, and the password callback is never read.
      if (m_userName == null) {
        m_userName = "anonymus-guest";
        m_password = new char[0];
      }
      else {
        m_password = ( (PasswordCallback) _callBacks[1]).getPassword();
        if (m_password == null)
          m_password = new char[0];
      }
      _result = authenticate(m_userName, m_password);
    }
    catch (IOException ioe) {
      // Marking failure lets a later login pass the state check and retry.
      m_status = AUTHENTICATION_FAILED;
      throw new LoginException(ioe.toString());
    }
    catch (UnsupportedCallbackException uce) {
      m_status = AUTHENTICATION_FAILED;
      throw new LoginException(RB.getString(this,
          "PasswordLoginModule.UnsupportedCallBack",
                                            uce.getCallback().toString()));
    }
    return _result;
  }

  public boolean commit() throws LoginException {
    boolean _result = false;
    // Only a successful login commits. Otherwise the credentials are cleared, the status becomes
    // AUTHENTICATION_FAILED and commit returns false.
    if (m_status == AUTHENTICATION_SUCCEEDED) {
      if (m_subject == null) {
        cleanUp(AUTHENTICATION_FAILED);
        throw new LoginException(RB.getString(this,
            "PasswordLoginModule.InvalidSubject",
                                              "null"));
      }
      SimplePrincipal _principal = new SimplePrincipal(m_userName);
      // Set membership uses SimplePrincipal equality, so the same name is not added twice.
      if (!m_subject.getPrincipals(SimplePrincipal.class)
          .contains(_principal)) {
        m_subject.getPrincipals().add(_principal);
      }
      // The password is stored as a String copy; logout removes it by building an equal String.
      m_subject.getPrivateCredentials().add(new String(m_password));
      m_status = AUTHENTICATION_COMMITED;
      _result = true;
    }
    else {
      cleanUp(INITIALIZED);
    }
    return _result;
  }

  /**
   * After commit, abort undoes the login through logout. After success without commit, it only
   * clears credentials. In any other state it does nothing and returns false.
   */
  public boolean abort() throws LoginException {
    boolean _result = false;
    if (m_status == AUTHENTICATION_COMMITED) {
      _result = logout();
    }
    else if (m_status == AUTHENTICATION_SUCCEEDED) {
      cleanUp(INITIALIZED);
    }
    return _result;
  }

  public boolean logout() throws LoginException {
    boolean _result = false;
    if (m_status == AUTHENTICATION_COMMITED) {
      SimplePrincipal _principal = new SimplePrincipal(m_userName);
      // Removal goes by equal value, so an equal principal or credential added elsewhere is
      // removed too.
      m_subject.getPrincipals().remove(_principal);
      m_subject.getPrivateCredentials().remove(new String(
          m_password));
      // cleanUp leaves the status AUTHENTICATION_FAILED here, a state login accepts for a new
      // attempt.
      cleanUp(LOGOUT);
      _result = true;
    }
    return _result;
  }

  // Accepts every user; no credential check is done here.
  private boolean authenticate(String user, char[] password) throws
      LoginException {
    boolean _result = true;

    m_status = AUTHENTICATION_SUCCEEDED;
    return _result;
  }

  /**
   * Clears the stored name and password. Any argument other than K_NOT_USED sets the status to
   * AUTHENTICATION_FAILED, whatever value was passed.
   */
  private void cleanUp(int status) {
    m_userName = null;
    m_password = new char[0];
    if (status != K_NOT_USED)
      m_status = AUTHENTICATION_FAILED;
  }

  /**
   * Filled by login and read by commit and logout; cleanUp resets them.
   */
  private String m_userName;
  private char[] m_password;
}
