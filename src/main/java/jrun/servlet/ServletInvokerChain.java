package jrun.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** An InvokerChain for Servlet Invocation */
public interface ServletInvokerChain {
	
	/**
	 * This hands the request to the next invoker in the chain.
	 */
	public void invokeNext (HttpServletRequest request, HttpServletResponse response);
}
