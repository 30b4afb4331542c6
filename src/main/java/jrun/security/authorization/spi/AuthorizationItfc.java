package jrun.security.authorization.spi;

import java.security.Permission;
import java.security.Principal;

import jrun.security.JRunSecurityException;

/**
 * Makes one access decision for one principal and one permission per call. Errors are reported by
 * exception, not by a false result.
 */
public interface AuthorizationItfc {

	/**
	 * Checks if <code>caller</code> can access the resource represented by
	 * <code>permission</code>.
	 * 
	 * @param caller the caller to be verified
	 * @param permission the permission to grant the access
	 * @return true if the access are granted
	 * @throws JRunSecurityException if some error occurs
	 */
	public boolean checkAuthorization(Principal caller, Permission permission) throws JRunSecurityException;
}
