package jrun.security;

import java.security.Principal;
import java.util.Collection;

import javax.security.auth.callback.Callback;

/**
 * JAAS callback carrying a Principal and its roles between a CallbackHandler and a LoginModule;
 * both fields are transient, so they are lost if the callback is serialized.
 */
public class RolesCallback implements Callback {

	private transient Collection roles;
	private transient Principal principal;

    /**
     * Get the user's Principal
     * @return Principal
     */
	public Principal getPrincipal() {
		return principal;
	}

    /**
     * Set the Principal
     */
	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}

	/**
	 * Gets the roles associated with the Principal.
	 * @return Collection of roles
	 */
	public Collection getRoles() {
		// Returns the stored Collection itself, so changes by the caller are seen by every holder
		// of that reference; null before setRoles or after clearRoles.
		return roles;
	}

	/**
	 * Sets the roles associated with the Principal.
	 * @param roles Collection of roles
	 */
	public void setRoles(Collection roles) {
		this.roles = roles;
	}

	/**
	 * Clears the roles previously stored in this Callback using
	 * <code>setRoles</code>.
	 */
	public void clearRoles() {
		// Only the roles are dropped; the principal stays set.
		roles = null;
	}
}
