/*
 * Holds a principal, credential and security ID per thread in static ThreadLocals, so a value set
 * on one thread is not seen by others. Reading the credential requires the getSecurityContext
 * RuntimePermission; the other getters and all setters check nothing.
 */
package jrun.security;

import java.security.AccessController;

/**
 * JRun client security context holder, kept per thread.
 */
public class JRunClientSecurityContext {
	/**
	 * Each starts as null on every thread until set.
	 */
	private static ThreadLocal principal = new ThreadLocal();
	private static ThreadLocal credential = new ThreadLocal();
	private static ThreadLocal securityID = new ThreadLocal();

	public static Object getPrincipal() {
		return principal.get();
	}

	public static Object getCredential() {
		RuntimePermission perm = new RuntimePermission("getSecurityContext");
		AccessController.checkPermission(perm);
		return credential.get();
	}

	public static Object getSecurityID() {
		return securityID.get();
	}

	public static void setPrincipal(Object newPrincipal) {
		principal.set(newPrincipal);
	}

	public static void setCredential(Object cred) {
		credential.set(cred);
	}

	public static void setSecurityID(Object id) {
		securityID.set(id);
	}
}
