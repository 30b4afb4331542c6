package jrun.appclient;

import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;

import jrun.appclient.metadata.ApplicationClientMetaData;
import jrun.appclient.naming.NamingServer;
import jrun.appclient.security.DefaultCallbackHandler;
import jrun.security.SimplePrincipal;

/**
 * The client-side container of an application client: it sets up the client's naming
 * environment and, when the client asks for it, signs the user on through JAAS.
 */
public class AppClient {

  private ApplicationClientMetaData m_metaData;
  private ClassLoader m_loader;
  private NamingServer m_namingServer;
  private Subject m_subject;

  public AppClient(ApplicationClientMetaData metaData, ClassLoader loader) throws Exception {
    m_metaData = metaData;
    m_loader = loader;

    // The naming environment is set up from the descriptor before any login, so it is in place
    // even when the login fails and the constructor throws.
    m_namingServer = new NamingServer();
    m_namingServer.initJndiProperties();
    m_namingServer.init(metaData);

    // Without authentication m_subject stays null, and getUserName and getPassword then return
    // null.
    if (metaData.isAuthenticate())
      login();
  }

  /**
   * Logs in with the login module the client's descriptor names, asking the user through the
   * client's callback handler, or the login dialog when it names none.
   */
  private void login() throws Exception {
    CallbackHandler handler;
    // The handler class comes through the client's own loader and needs a public no-argument
    // constructor.
    if (m_metaData.getCallbackHandler() != null)
      handler = (CallbackHandler) m_loader.loadClass(m_metaData.getCallbackHandler()).newInstance();
    else
      handler = new DefaultCallbackHandler();

    LoginContext loginContext = new LoginContext(m_metaData.getSecurityLoginModule(), handler);
    loginContext.login();
    m_subject = loginContext.getSubject();
  }

  public String getUserName() {
    if (m_subject == null)
      return null;
    // Only the first SimplePrincipal counts; a subject without one gives null.
    Iterator iterator = m_subject.getPrincipals(SimplePrincipal.class).iterator();
    return iterator.hasNext() ? ((SimplePrincipal) iterator.next()).getName() : null;
  }

  public String getPassword() {
    if (m_subject == null)
      return null;
    // The first String private credential is taken as the password.
    Iterator iterator = m_subject.getPrivateCredentials(String.class).iterator();
    return iterator.hasNext() ? (String) iterator.next() : null;
  }
}
