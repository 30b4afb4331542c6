package jrun.ejb.interceptors;

import java.lang.reflect.Method;
import java.rmi.AccessException;
import java.security.Principal;
import java.util.Set;

import javax.ejb.AccessLocalException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.metadata.SecurityIdentityMetaData;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;
import jrun.security.SecurityContext;

import solberel.util.RB;

/**
 * Finds the caller's security context, refuses excluded methods and callers without a role the
 * method permissions name, and runs the call under the bean's run-as role when it has one.
 */
public class EJBSecurityInterceptor extends AbstractInterceptor
	implements EJBSecurityInterceptorMBean {

	public EJBSecurityInterceptor(EJBContainer container) {
		super(container);
		setName("EJBSecurityInterceptor");
	}

	public Object invokeHomeMethod(EJBInvocation ctx) throws Exception {
		return invoke(ctx, true);
	}

	public Object invokeObjectMethod(EJBInvocation ctx) throws Exception {
		return invoke(ctx, false);
	}

	/**
	 * The caller's security ID stays on the thread for the length of the call, so that the calls
	 * the bean makes to other beans carry it, with the run-as role pushed on its context.
	 */
	private Object invoke(EJBInvocation ctx, boolean home) throws Exception {
		SecurityContext securityContext = authorize(ctx);
		boolean runAs = pushRunAs(securityContext);
		Object callerSecurityID = JRunClientSecurityContext.getSecurityID();
		if (ctx.getSecurityID() != null)
			JRunClientSecurityContext.setSecurityID(ctx.getSecurityID());
		try {
			if (home)
				return getNext().invokeHomeMethod(ctx);
			return getNext().invokeObjectMethod(ctx);
		} finally {
			JRunClientSecurityContext.setSecurityID(callerSecurityID);
			if (runAs)
				securityContext.removeRunAs();
		}
	}

	/**
	 * Sets the caller's security context on the invocation, and throws an access exception when
	 * the method may not be called by this caller.
	 */
	private SecurityContext authorize(EJBInvocation ctx) throws Exception {
		Method method = ctx.getMethod();
		boolean remote = !ctx.isLocal();
		JRunSecurityManager securityManager = container.getSecurityManager();

		SecurityContext securityContext = null;
		if (securityManager != null && ctx.getSecurityID() != null)
			securityContext = securityManager.getSecurityContext(ctx.getSecurityID());
		ctx.setSecurityContext(securityContext);

		if (getEJBMetaData().isMethodExcluded(method, remote))
			refuse(ctx, "EJBSecurityInterceptor.MethodExcluded");

		Set roles = container.getMethodPermissions(method, remote);
		if (roles != null && !roles.isEmpty() && !isInRole(securityContext, securityManager, roles))
			refuse(ctx, "EJBSecurityInterceptor.AccessDenied");
		return securityContext;
	}

	/**
	 * A caller that runs as a role, because a bean it went through has a run-as identity, holds
	 * that role; else the security manager decides for the caller's principal.
	 */
	private boolean isInRole(SecurityContext securityContext, JRunSecurityManager securityManager,
			Set roles) {
		if (securityContext == null || securityManager == null)
			return false;
		if (securityContext.isRunAs()) {
			Principal runAs = securityContext.getRunAsPrincipal();
			if (runAs != null && roles.contains(runAs.getName()))
				return true;
		}
		Principal caller = securityContext.getCallerPrincipal();
		return caller != null && securityManager.isPrincipalInRole(caller, roles, null);
	}

	private void refuse(EJBInvocation ctx, String key) throws Exception {
		SecurityContext securityContext = ctx.getSecurityContext();
		Principal caller = securityContext == null ? null : securityContext.getCallerPrincipal();
		String message = RB.getString(this, key, ctx.getMethodName(), container.getName(),
			caller == null ? null : caller.getName());
		if (ctx.isLocal())
			throw new AccessLocalException(message);
		throw new AccessException(message);
	}

	/**
	 * Pushes the bean's run-as role on the caller's context for the length of the call.
	 */
	private boolean pushRunAs(SecurityContext securityContext) {
		SecurityIdentityMetaData identity = getEJBMetaData().getSecurityIdentityMetaData();
		if (securityContext == null || identity == null || !identity.isRunAs()
				|| identity.getRunAsMetaData() == null)
			return false;
		securityContext.addRunAs(identity.getRunAsMetaData().getRoleName(),
			securityContext.getCallerPrincipal());
		return true;
	}
}
