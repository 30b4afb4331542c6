package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;

/**
 * Stand-in for the interceptor that copies a stateful session's state to the other servers of a
 * cluster. The shipped server is not clustered, so calls pass through unchanged.
 */
public class StatefulClusterInterceptor extends AbstractInterceptor
	implements StatefulClusterInterceptorMBean {

	/**
	 * Overrides no invoke method; the name set here must equal OBJECT_NAME of its MBean.
	 */
	public StatefulClusterInterceptor(EJBContainer container) {
		super(container);
		setName("StatefulClusterInterceptor");
	}
}
