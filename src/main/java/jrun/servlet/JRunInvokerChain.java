package jrun.servlet;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The invokers of a dispatcher, called in the order they were added. A dispatcher is cached and
 * shared between threads, and forward and include enter it again, so each pass keeps its own
 * position in a cursor handed to the invokers as their chain.
 */
public class JRunInvokerChain implements InvokerChain {

    private final Vector invokers = new Vector();

    public JRunInvokerChain() {
    }

    public void add(Invoker invoker) {
        invokers.addElement(invoker);
    }

    /**
     * Nothing to reset: the position lives in the cursor of each pass.
     */
    public void init() {
    }

    public void invokeNext(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Each call starts a fresh cursor at the first invoker, so concurrent and nested passes
        // never share a position.
        new Cursor().invokeNext(request, response);
    }

    private class Cursor implements InvokerChain {
        private int index;

        public void invokeNext(HttpServletRequest request, HttpServletResponse response)
                throws IOException, ServletException {
            // Past the last invoker nothing happens and the call returns.
            if (index < invokers.size()) {
                // Advanced before invoke, so the invoker's own invokeNext moves on to the next
                // one.
                Invoker invoker = (Invoker) invokers.elementAt(index++);
                invoker.invoke(request, response, this);
            }
        }
    }
}
