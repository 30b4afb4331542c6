/*
 * Runs each message on an instance made by MessageDrivenInstanceFactory and passes the call on;
 * afterwards the instance is pooled again unless a RuntimeException ended the call. Home calls
 * always throw EJBException.
 */
package jrun.ejb.interceptors;

import javax.ejb.EJBException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.Instance;
import jrun.ejb.MessageDrivenInstanceFactory;

import solberel.util.RB;

/**
 * Gives each message an instance of the bean, from the pool, and pools it again afterwards.
 */
public class MessageDrivenInstanceInterceptor extends AbstractInterceptor
	implements MessageDrivenInstanceInterceptorMBean {

	public MessageDrivenInstanceInterceptor(EJBContainer container) {
		super(container);
		setName("MessageDrivenInstanceInterceptor");
	}

	public Object invokeHomeMethod(EJBInvocation ctx) throws Exception {
		throw new EJBException(RB.getString(this, "MessageDrivenInstanceInterceptor.NoHome",
			container.getName()));
	}

	public Object invokeObjectMethod(EJBInvocation ctx) throws Exception {
		Instance instance = MessageDrivenInstanceFactory.createInstance(container, ctx);
		boolean reusable = true;
		try {
			return getNext().invokeObjectMethod(ctx);
		} catch (RuntimeException e) {
			reusable = false;
			throw e;
		} finally {
			if (reusable) {
				instance.setEJBInvocation(null);
				container.getInstancePool().pool(instance);
			}
		}
	}
}
