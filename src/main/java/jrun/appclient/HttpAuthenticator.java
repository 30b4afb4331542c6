package jrun.appclient;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers HTTP authentication challenges met by the client with the user signed on in its
 * container.
 */
public class HttpAuthenticator extends Authenticator {

  private AppClient m_appClient;

  public HttpAuthenticator(AppClient appClient) {
    m_appClient = appClient;
  }

  protected PasswordAuthentication getPasswordAuthentication() {
    String user = m_appClient.getUserName();
    // Returning null declines the challenge, so no credentials are sent.
    if (user == null)
      return null;
    String password = m_appClient.getPassword();
    // A missing password is sent as an empty one.
    return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
  }
}
