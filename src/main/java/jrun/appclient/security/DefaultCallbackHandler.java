/*
 * Answers every JAAS callback request by opening a Swing login dialog titled for "user" and
 * passing it the callbacks. Since handle returns nothing, answers can reach the caller only
 * through that array.
 */
package jrun.appclient.security;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class DefaultCallbackHandler implements CallbackHandler {
  public DefaultCallbackHandler() {
  }

  public void handle(Callback[] callbacks) throws IOException,
      UnsupportedCallbackException {
    new GUILoginDialog("user", callbacks);
  }
}
