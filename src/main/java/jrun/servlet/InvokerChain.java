/*
 * Passes an HTTP request and response to the next step of an invocation chain; ServletInvoker
 * calls it after its servlet runs.
 */
package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** An InvokerChain for Servlet Invocation */
public interface InvokerChain {
	
	public void invokeNext (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
}
