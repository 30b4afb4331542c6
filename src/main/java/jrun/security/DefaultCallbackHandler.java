/*
 * handle answers the callbacks in array order from the principal and credential given to the
 * constructor, and rejects any callback of another type.
 */
package jrun.security;

import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * <p>CallbackHandler for the <code>LoginModule</code> used to authenticate
 * users: it answers the name and the password callbacks with the
 * principal's name and the credential.
 */
public class DefaultCallbackHandler implements CallbackHandler {

    private transient Principal userPrincipal;
    private transient Object credential;

    public DefaultCallbackHandler(Principal userPrincipal, Object credential) {
        this.userPrincipal = userPrincipal;
        this.credential = credential;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                ((NameCallback)callbacks[i]).setName(userPrincipal == null ? null : userPrincipal.getName());
            } else if (callbacks[i] instanceof PasswordCallback) {
                char[] password = null;
                if (credential instanceof char[]) {
                    // A char[] credential is passed as that same array; any other non-null object
                    // is turned into characters through toString, and a null credential gives a
                    // null password.
                    password = (char[])credential;
                } else if (credential != null) {
                    password = credential.toString().toCharArray();
                }
                ((PasswordCallback)callbacks[i]).setPassword(password);
            } else {
                // This stops the loop, so the callbacks earlier in the array have already been
                // answered.
                throw new UnsupportedCallbackException
                    (callbacks[i], "Only NameCallback and PasswordCallback supported");
            }
        }
    }
}
