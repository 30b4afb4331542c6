package jrun.security;

import java.security.AccessController;
import java.security.Principal;
import java.util.Iterator;
import java.util.Stack;

import javax.security.auth.Subject;

import solberel.kernel.security.SecurityIdentityItfc;

/**
 * Represents the security context of a logged in user. This is
 * returned when a user is logged in and is used to represent the
 * security context of the user.
 * 
 */
public final class JRunSecurityContext implements SecurityContext
{
	// Security Context ID
	private Object securityContextId;
	// The Principal of the user.
	private SimplePrincipal callerPrincipal;
	// Identity of the caller
	private SecurityIdentityItfc callerIdentity;	
	// Credential passed in from client...
	private Object callerCredential;
	
	// Stack of run-as identities for this context
	private Stack runAsIdentities = null;
	/**
	 * True exactly while runAsIdentities is non-empty: addRunAs sets it on every push and
	 * removeRunAs clears it when a pop empties the stack. The getters rely on this to peek without
	 * checking.
	 */
	private boolean runAsFlag = false;
	
	public Object getCallerCredential()
	{
		// Throws a SecurityException when the caller lacks this permission under an active
		// security manager. getSubject calls this method, so it needs the permission too.
		RuntimePermission perm = new RuntimePermission("getSecurityContext");
	  AccessController.checkPermission(perm);
	  return callerCredential;	
	}
	
	// Used as the identity when no password check is
	// done to verify the identity.
	public JRunSecurityContext(Object ctxId, SecurityIdentityItfc identity)
	{
		securityContextId = ctxId;
		callerIdentity = identity;
		// The identity is stored in the run-as entry's identity field, so getCallerPrincipal
		// returns null for this context.
		callerPrincipal = null;
		callerCredential = null;	
		
		// Pushes a server-admin run-as entry for this identity
		addRunAs("server-admin", callerIdentity);
	}
		
	public JRunSecurityContext(Object ctxId, Principal principal, Object credential)
	{
		securityContextId = ctxId;
		callerPrincipal = new SimplePrincipal(principal);
		callerCredential = credential;
		// Starts with no run-as entries, so isRunAs is false until addRunAs is called.
		callerIdentity = null;
	}	
	
	/**
 	 * This method is used to get the caller's <code>Principal</code> from the
	 * security context.
	 *
	 * @return a Principal that represents the caller's identity
	 */
	public SimplePrincipal getCallerPrincipal()
	{
		if(isRunAs())
		{
			// The stack is not empty while the run-as flag is set
			UserIdentity uid = (UserIdentity)runAsIdentities.peek();
			// Returns the top entry's caller, not the construction-time principal. It is null when
			// that entry was pushed with a non-SimplePrincipal.
			return uid.callerPrincipal;
		}
		else
		{
			return callerPrincipal;
		}
	}	
	
	public SecurityIdentityItfc getCallerIdentity()
	{
		return callerIdentity;	
	}
	
	/**
	 * This method is used to get the current runas <code>Principal</code> from the
	 * security context.
	 *
	 * @return a Principal that represents the runas identity
	 */	
	public SimplePrincipal getRunAsPrincipal()
	{
		if(isRunAs())
		{
		    // The stack is not empty while the run-as flag is set
			UserIdentity uid = (UserIdentity)runAsIdentities.peek();
			return uid.runAsPrincipal;
		}
		else
		{
			return null;
		}
	}
	 
	/**
	 * Pushes a run-as identity onto the stack.
	 */
	public void addRunAs(String runAsIdentity, Object callingPrincipal)
	{		
		if (runAsIdentities == null)
		{
			runAsIdentities = new Stack();
		}
		
		SimplePrincipal raPrincipal = null;
		// A null run-as name still pushes an entry, so isRunAs is true while getRunAsPrincipal
		// returns null.
		if (runAsIdentity != null)
		{
			// These are always roles
			raPrincipal = new SimplePrincipal(runAsIdentity, "ROLE");
		}
		
		UserIdentity newUid = new UserIdentity(callingPrincipal, raPrincipal);
		runAsIdentities.push(newUid);
					
		runAsFlag = true;
	}
	
	private class UserIdentity implements java.io.Serializable
	{
		public SimplePrincipal callerPrincipal = null;
		public SimplePrincipal runAsPrincipal = null;	
		public SecurityIdentityItfc identity = null;
		
		/**
		 * A callerPrincipal of any other type, or null, leaves both fields null.
		 */
		public UserIdentity(Object callerPrincipal, SimplePrincipal runAsPrincipal)
		{
		  if(callerPrincipal instanceof SimplePrincipal)
		    this.callerPrincipal = (SimplePrincipal)callerPrincipal; 
			else if(callerPrincipal instanceof SecurityIdentityItfc)
			  identity = (SecurityIdentityItfc)callerPrincipal;	
		  this.runAsPrincipal = runAsPrincipal;		
		}
	}
	
	public void removeRunAs()
	{
		if (runAsIdentities != null)
		{
			// Calling this with an empty stack does nothing.
			if (runAsIdentities.size() > 0)
				runAsIdentities.pop();
			
			if	(runAsIdentities.size() == 0)
				runAsFlag = false;
		}					
	}

	/**
	 * This method is used to test if the security identity has been normalized
	 * to support the "run-as" identity. The "run-as" identity is found in 
	 * deployment descriptor file.
	 *
	 * @return true if the security identity has been normalized to support 
	 *     the "run-as" identity. Returns false otherwise.
	 */
	public boolean isRunAs()
	{
		return runAsFlag;
	}
	
	public Subject getSubject()
	{
		Subject sub = new Subject();
		// Uses the construction-time principal, not the current run-as entry.
		if (this.callerPrincipal != null)
			sub.getPrincipals().add(this.callerPrincipal);
		Object credential = getCallerCredential();
		if (credential != null)
			sub.getPrivateCredentials().add(credential);
		return sub;
	}	

	private void printRunAsStack(String from, Stack st)
	{		
		System.out.println("RunASsPrinting : " + from);
		if(st!=null)
		{			
		Iterator i = st.iterator();
		UserIdentity ui;
		while(i.hasNext())
		{
			ui = (UserIdentity)i.next();
			System.out.println("CallerPrincipal: " + ui.callerPrincipal + " runAsPrincipal: " + ui.runAsPrincipal);				
		}
		}
		System.out.println("Thread Info: " + Thread.currentThread().hashCode() + " JRunSecSontext: " + this);
	}
}
