package jrun.security;

import java.security.Principal;
import java.util.Collection;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * <p>CallbackHandler for the <code>LoginModule</code> used to validate
 * user roles.
 */
public class RolesCallbackHandler implements CallbackHandler {

	private transient Principal userPrincipal;
	private transient Collection roles;

	/**
	 * The credential must be a Collection of roles or null; any other type fails this cast with
	 * ClassCastException at construction time.
	 */
	public RolesCallbackHandler(Principal userPrincipal, Object credential) {
		this.userPrincipal = userPrincipal;
		this.roles = (Collection)credential;
	}

	/**
     * <p>Retrieve or display the information requested in the
     * provided Callbacks.
     * <p>This is implemented to return the
     * userPrincipal and roles through each RolesCallback.
	 */
	public void handle(Callback[] callbacks)  throws UnsupportedCallbackException {
		// Fills every RolesCallback with the same principal and roles collection; the first
		// callback of any other type aborts handling, so earlier callbacks stay filled and later
		// ones do not.
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof RolesCallback) {
                RolesCallback rcb = (RolesCallback)callbacks[i];
                rcb.setPrincipal(userPrincipal);
                rcb.setRoles(roles);
			} else {
                throw new UnsupportedCallbackException
                    (callbacks[i], "Only RolesCallback supported");
			}
		}
	}
}
