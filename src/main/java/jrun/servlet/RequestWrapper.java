package jrun.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper that carries internal tracking information for the JRun
 * request when it is wrapped.
 */
public abstract class RequestWrapper extends HttpServletRequestWrapper
{
    /**
     * Held only for callers of the accessors; this class never reads or sets it on its own.
     */
    private ForwardRequest requestWrapper;

    /**
     * Subclasses must supply the request to wrap.
     */
    protected RequestWrapper ( final HttpServletRequest req  )
    {
        super ( req );
    }

    /**
     * Get the underlying request wrapper
     * @return Returns a ForwardRequest which is a wrapper for a request that has
     *         been forwarded or included in another request.
     */
    public final ForwardRequest getRequestWrapper()
    {
        return requestWrapper;
    }

    /**
     * Set the underlying request wrapper
     * @param req The ForwardRequest wrapper to be set
     */
    public final void setRequestWrapper ( final ForwardRequest req )
    {
        requestWrapper = req;
    }

    /**
     * Get the wrapped request
     * @return The wrapped HttpServletRequest object
     */
    public final HttpServletRequest getHttpRequest()
    {
        // The cast holds because the constructor only accepts an HttpServletRequest.
        return (HttpServletRequest) super.getRequest();
    }
}
