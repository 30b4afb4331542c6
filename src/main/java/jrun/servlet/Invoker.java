package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** One step of a request dispatch; it hands on through the chain when done. */
public interface Invoker {

	/**
	 * An invoker that does not call chain.invokeNext ends the dispatch there; later invokers never
	 * run.
	 */
	public void invoke (HttpServletRequest request, HttpServletResponse response, InvokerChain chain) throws IOException, ServletException;
}
