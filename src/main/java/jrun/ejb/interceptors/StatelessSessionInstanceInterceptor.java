package jrun.ejb.interceptors;

import java.rmi.RemoteException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.Instance;
import jrun.ejb.StatelessSessionContainer;
import jrun.ejb.StatelessSessionInstanceFactory;
import jrun.security.SecurityContext;
import jrun.security.SimplePrincipal;

/**
 * Takes a stateless instance from the pool for each call on a bean and gives it back afterwards.
 * An instance that threw a system exception, or that was removed, is not used again.
 */
public class StatelessSessionInstanceInterceptor extends AbstractInterceptor
	implements StatelessSessionInstanceInterceptorMBean {

	public StatelessSessionInstanceInterceptor(EJBContainer container) {
		super(container);
		setName("StatelessSessionInstanceInterceptor");
	}

	public Object invokeObjectMethod(EJBInvocation ctx) throws Exception {
		SecurityContext securityContext = ctx.getSecurityContext();
		SimplePrincipal principal = securityContext == null ? null : securityContext.getCallerPrincipal();
		Instance instance = StatelessSessionInstanceFactory.getInstance(ctx,
			(StatelessSessionContainer) container, principal);
		// Checked application exceptions leave the instance reusable; only RuntimeException and
		// RemoteException make the finally block skip pooling.
		boolean reusable = true;
		try {
			return getNext().invokeObjectMethod(ctx);
		} catch (RuntimeException e) {
			reusable = false;
			throw e;
		} catch (RemoteException e) {
			reusable = false;
			throw e;
		} finally {
			if (reusable && !isRemove(ctx)) {
				// The invocation is cleared first, so a pooled instance holds no reference to the
				// finished call.
				instance.setEJBInvocation(null);
				container.getInstancePool().pool(instance);
			}
		}
	}

	/**
	 * remove() has already called ejbRemove on the instance.
	 */
	private boolean isRemove(EJBInvocation ctx) {
		// Only the no-argument remove counts; an overload with parameters still returns the
		// instance to the pool.
		return "remove".equals(ctx.getMethod().getName())
			&& ctx.getMethod().getParameterTypes().length == 0;
	}
}
