/*
 * Writes debug messages at the start and end of each home and object invocation, the end message
 * giving the elapsed milliseconds. Otherwise the call passes unchanged to the next interceptor.
 * The start time is taken whatever the log level. The end message sits in a finally block, so it
 * is also written when the next interceptor throws. Debug enablement is checked again at exit, so
 * the two messages may not pair up.
 */
package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;

import solberel.util.RB;

/**
 * This interceptor logs the start and end of an invocation.
 */
public class LoggerInterceptor extends AbstractInterceptor 
	implements LoggerInterceptorMBean {

	public LoggerInterceptor(EJBContainer container) {
		super(container);
		setName("LoggerInterceptor");
	}

	public Object invokeHomeMethod(EJBInvocation ctx) throws Exception {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(RB.getString(this, 
				"LoggerInterceptor.invokedHomeMethodIncoming", ctx.getSubsystem(), ctx.getMethodName()));
		}
		long startTime = System.currentTimeMillis();

		try {
			return getNext().invokeHomeMethod(ctx);
		}
		finally {
			// Elapsed time uses wall-clock milliseconds, so a system clock change during the call
			// skews it.
			long elapsed = System.currentTimeMillis() - startTime;
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(RB.getString(this, 
					"LoggerInterceptor.invokedHomeMethodOutgoing", 
					ctx.getSubsystem(), ctx.getMethodName(), "" + elapsed));
			}
		}
	}

	public Object invokeObjectMethod(EJBInvocation ctx) throws Exception {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(RB.getString(this, 
				"LoggerInterceptor.invokedObjectMethodIncoming", ctx.getSubsystem(), ctx.getMethodName()));
		}
		long startTime = System.currentTimeMillis();

		try {
			return getNext().invokeObjectMethod(ctx);
		}
		finally {
			// The elapsed count is passed to the resource string as text by concatenating it with
			// an empty string.
			long elapsed = System.currentTimeMillis() - startTime;
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(RB.getString(this, 
					"LoggerInterceptor.invokedObjectMethodOutgoing", 
				ctx.getSubsystem(), ctx.getMethodName(), "" + elapsed));
			}
		}
	}
}
