/*
 * Times each home and object call passed down the interceptor chain. It reports one call and its
 * elapsed milliseconds to the owning container, and it does so even when the call throws.
 */
package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;

/**
 * Counts the calls on the container's beans and records how long each took.
 */
public class MetricsInterceptor extends AbstractInterceptor implements MetricsInterceptorMBean {

	public MetricsInterceptor(EJBContainer container) {
		super(container);
		setName("MetricsInterceptor");
	}

	public Object invokeHomeMethod(EJBInvocation ctx) throws Exception {
		long start = System.currentTimeMillis();
		try {
			return getNext().invokeHomeMethod(ctx);
		} finally {
			record(start);
		}
	}

	public Object invokeObjectMethod(EJBInvocation ctx) throws Exception {
		long start = System.currentTimeMillis();
		try {
			return getNext().invokeObjectMethod(ctx);
		} finally {
			record(start);
		}
	}

	private void record(long start) {
		container.incrementMethodCount();
		// The elapsed milliseconds are narrowed to int, so a span above Integer.MAX_VALUE (about
		// 24.8 days) would wrap to a negative value.
		container.updateMethodDuration((int) (System.currentTimeMillis() - start));
	}
}
