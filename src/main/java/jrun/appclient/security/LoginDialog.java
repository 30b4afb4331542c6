/*
 * Lets callers read the username and password from a login prompt without knowing how it was
 * shown.
 */
package jrun.appclient.security;

public interface LoginDialog {
  public String getUserName();

  public String getPassword();
}
