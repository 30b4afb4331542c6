/*
 * Accepts socket connections, reads an HTTP request from each one through a WebEndpoint, and hands
 * the endpoint to the servlet engine for dispatch. init must run first, because it looks up the
 * ServletEngineService and stores the engine that invokeRunnable calls. createRunnable takes the
 * endpoint cached on the current WorkerThread, or builds a new one, then binds the accepted socket
 * and reads the request. swapRunnable either reads another request on the same socket or returns
 * the endpoint to the thread's cache. An endpoint reaches invokeRunnable only after readRunnable
 * has read its request without an I/O error.
 */
package jrun.servlet.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.management.ObjectInstance;

import jrun.servlet.ServletEngine;
import jrun.servlet.network.NetworkService;

import solberel.kernel.ServiceException;
import solberel.scheduler.WorkerThread;
import solberel.util.RB;

/**
 * A service that handles servlet requests.
 */
public class WebService extends NetworkService
    implements WebServiceMBean
{
    private boolean keepAlive;
    private ServletEngine engine;
    private boolean chunkedEncodingEnabled;

    private int maxHeaderLength=4096;
    private int maxUrlLength =2048;
    private int maxNoOfHeader =50;

    Vector vpaths;
    Vector rpaths;

    long lastDate;
    String lastDateString;

    public void setKeepAlive(boolean keepalive) {
        this.keepAlive = keepalive;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void init() throws Exception {
        super.init();
        ObjectInstance oi = findObjectInstance("ServletEngineService");
        // Without a registered ServletEngineService the service fails with ServiceException, since
        // it has nowhere to dispatch requests.
        if (oi == null)
            throw new ServiceException(RB.getString(this, "WebService.NoServletEngine"));

        // The engine is obtained by invoking getServletEngine with no arguments on the registered
        // service, and it is kept for every later dispatch.
        engine = (ServletEngine) invokeMethod(oi.getObjectName(), "getServletEngine", null, null);

        updateStatus(1);
    }

    public void start() throws Exception {
        // The status is updated before and after the superclass call, so the two values bracket
        // the network start-up; stop follows the same pattern.
        updateStatus(2);

        super.start();

        updateStatus(3);
    }

    public void stop() throws Exception {
        updateStatus(4);

        super.stop();

        updateStatus(5);
    }

    public void destroy() throws Exception {
        super.destroy();

        updateStatus(0);
    }

    public Runnable createRunnable() throws InterruptedException {
        try {
            // Reuse the endpoint cached on the current WorkerThread, if any.
            WorkerThread wt = (WorkerThread)Thread.currentThread();
            // The current thread must be a WorkerThread, or the cast throws ClassCastException.
            // Its servlet request slot holds any endpoint left there by swapRunnable or
            // readRunnable, so one endpoint object serves many connections on a thread.
            WebEndpoint conn = (WebEndpoint)wt.getServletRequest();
            if (conn == null) {
                conn = new WebEndpoint(this, getTimeoutMs());
            }
            // Accept a new connection (socket).
            conn.setSocket(accept());
            conn.setKeepalive(isKeepAlive());
            return readRunnable(conn);
        } catch (IOException ex) {
            // An interrupted or timed-out accept becomes InterruptedException. Any other I/O error
            // is logged, and null is returned so that no work is scheduled for this call.
            if (ex instanceof InterruptedIOException) {
                throw new InterruptedException();
            } else if (getLogger().isErrorEnabled()) {
                getLogger().logError(ex.getMessage(), ex);
            }
            return null;
        }
    }

    public Runnable swapRunnable(Runnable r) throws InterruptedException {
        WebEndpoint conn = (WebEndpoint) r;
        // A socket that is still set means the connection stays open, as with keep-alive, so the
        // same endpoint reads the next request from it.
        if (conn.getSocket() != null) {
            // Socket waiting to be read.
            return readRunnable(conn);
        }
        // Cache the endpoint for reuse by this thread.
        WorkerThread wt = (WorkerThread)Thread.currentThread();
        wt.setServletRequest(conn);
        return null;
    }

    protected Runnable readRunnable(WebEndpoint conn) throws InterruptedException {
        try {
            conn.readRequest();
            return conn;
        } catch (IOException ex) {
            if (ex instanceof InterruptedIOException) {
                // The read was interrupted or timed out. Just hang up.
                throw new InterruptedException();
            } else {
                if (getLogger().isDebugEnabled()) {
                    getLogger().logDebug("" + ex.getMessage(), ex);
                }
                // For an I/O error other than an interruption, the connection is force-closed
                // first. The endpoint is then cached for reuse, and null tells the caller there is
                // nothing to run.
                destroyRunnable(conn, 3);

                // Cache the endpoint for reuse by this thread.
                WorkerThread wt = (WorkerThread)Thread.currentThread();
                wt.setServletRequest(conn);
                return null;
            }
        }
    }

    public void destroyRunnable(Runnable r, int reason) {
        WebEndpoint conn = (WebEndpoint)r;
        try {
            // Close errors are only logged at debug level, so destroying an endpoint never throws.
            conn.forceClose();
        } catch (IOException ex) {
            if (getLogger().isDebugEnabled()) {
                getLogger().logDebug(RB.getString(this, "WebService.ExWhileClosing"), ex);
            }
        }
    }

    public final void invokeRunnable(Runnable r) {
        WebEndpoint endpoint = (WebEndpoint)r;
        // Initiate the request process.
        engine.dispatch(endpoint);
        // Metrics are updated after dispatch returns, and only when a metrics object exists.
        if (metrics != null) {
            updateRequestMetrics();
        }
    }

    public String getServiceName() {
        return RB.getString(this, "WebService.ServletInfo");
    }

    public String getMetricsPrefix() {
        return "web";
    }

    public void setChunkedEncoding(boolean enable)
    {
        chunkedEncodingEnabled = enable;
    }

    public boolean isChunkedEncoding()
    {
        return chunkedEncodingEnabled;
    }


    public int getMaxHeaderLength() {
        return maxHeaderLength;
    }

    public void setMaxHeaderLength(int maxHeaderLength) {
        this.maxHeaderLength = maxHeaderLength;
    }

    public int getMaxUrlLength() {
        return maxUrlLength;
    }

    public void setMaxUrlLength(int maxUrlLength) {
        this.maxUrlLength = maxUrlLength;
    }

    public int getMaxNoOfHeader() {
        return maxNoOfHeader;
    }

    public void setMaxNoOfHeader(int maxNoOfHeader) {
        this.maxNoOfHeader = maxNoOfHeader;
    }
}
