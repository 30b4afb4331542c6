package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;

/**
 * Stand-in for the interceptor that joins transactions propagated over IIOP. IIOP stays off in
 * the shipped configuration, and no ORB transaction service is here to join, so calls pass
 * through unchanged.
 */
public class OTSTransactionInterceptor extends AbstractInterceptor
	implements OTSTransactionInterceptorMBean {

	/**
	 * Overrides no invoke method; the name set here must equal OBJECT_NAME of its MBean interface.
	 */
	public OTSTransactionInterceptor(EJBContainer container) {
		super(container);
		setName("OTSTransactionInterceptor");
	}
}
