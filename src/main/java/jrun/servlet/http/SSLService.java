package jrun.servlet.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import solberel.scheduler.WorkerThread;
import solberel.util.RB;

/**
 * Web service for SSL connections. swapRunnable parks an endpoint on the worker thread, and
 * createRunnable reuses it for the next accepted socket.
 */
public class SSLService extends WebService implements SSL {
    private boolean clientAuth;

    public SSL getSSL() {
        return this;
    }

    /**
     * Sets the keystore system property, unless the value is empty.
     */
    public void setKeyStore(String keyStore) {
        // This sets a JVM-wide property, so every SSL user in the process sees it.
        // JRunSSLServerSocketFactory.getDefault reads keyStore and keyStorePassword on each call.
        // A null or empty value keeps any earlier setting.
        if (keyStore != null && !keyStore.equals("")) {
            System.setProperty("javax.net.ssl.keyStore", keyStore);
        }
    }

    /**
     * Sets the keystore password system property, unless the value is empty.
     */
    public void setKeyStorePassword(String keyStorePassword) {
        if (keyStorePassword != null && !keyStorePassword.equals("")) {
            System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
        }
    }

    /**
     * Sets the truststore system property, unless the value is empty.
     */
    public void setTrustStore(String trustStore) {
        if (trustStore != null && !trustStore.equals("")) {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
    }

    /**
     * Whether to verify against the truststore.
     */
    public void setClientAuth(boolean clientAuth ) {
        // This takes effect only in bindToSocket, so it must be set before the socket is bound.
        this.clientAuth = clientAuth;
    }

    /**
     * Accepts a new socket connection and logs its SSL settings when
     * debugging is enabled.
     *
     * @return  A connected socket reference.
     *
     * @throws  IOException  If the socket accept fails.
     */
    protected Socket accept() throws IOException, InterruptedException {

        // The cast requires the bound server socket to hand out SSLSockets.
        SSLSocket socket = (SSLSocket)super.accept();

        // Settings are logged for every accepted connection, but only at debug level.
        if (getLogger().isDebugEnabled()) {
            getLogger().logDebug(RB.getString(this,
                "SSLService.NeedClientAuth",
                String.valueOf(socket.getNeedClientAuth())));

            StringBuffer stringBuffer = new StringBuffer("\n");
            String[] cipherSuites = socket.getEnabledCipherSuites();
            for (int i = 0; i < cipherSuites.length; i++ ) {
                stringBuffer.append("\tCipher suite: " + cipherSuites[i] + "\n");
            }
            getLogger().logDebug(RB.getString(this,
                "SSLService.EnabledCipherSuites",
                stringBuffer.toString()));

            getLogger().logDebug(RB.getString( this,
                "SSLService.EnableSessionCreation",
                String.valueOf(socket.getEnableSessionCreation())));

            stringBuffer = new StringBuffer("\n");
            cipherSuites = socket.getSupportedCipherSuites();
            for (int i = 0; i < cipherSuites.length; i++ ) {
                stringBuffer.append("\tCipher suite: " + cipherSuites[i] + "\n");
            }
            getLogger().logDebug(RB.getString( this,
                "SSLService.SupportedCipherSuites",
                stringBuffer.toString()));

            getLogger().logDebug(RB.getString( this,
                "SSLService.UseClientMode",
                String.valueOf(socket.getUseClientMode())));
        }
        return socket;
    }

    /**
     * Creates a Runnable used for SSL connections.
     *
     * @return  The created runnable instance, or null if accepting failed.
     *
     * @throws  InterruptedException If the accept was interrupted.
     */
    public Runnable createRunnable() throws InterruptedException {
        Runnable result = null;

        try {
            // This must run on a WorkerThread. If an endpoint was parked by swapRunnable, it gets
            // the new socket instead of a new endpoint being constructed.
            WorkerThread workerThread = (WorkerThread) Thread.currentThread();
            SSLEndpoint sslEndpoint = (SSLEndpoint) workerThread.getServletRequest();

            if (sslEndpoint != null) {
                sslEndpoint.setSocket(accept());
            } else {
                sslEndpoint = new SSLEndpoint(
                    this, (SSLSocket)accept(), getTimeoutMs());
            }

            result = readRunnable(sslEndpoint);
        } catch (IOException ioException) {
            // An interrupted accept becomes InterruptedException so the caller can stop. Other I/O
            // errors are logged, and null is returned.
            if (ioException instanceof InterruptedIOException) {
                throw new InterruptedException();
            }

            if (getLogger().isErrorEnabled()) {
                getLogger().logError(ioException.getMessage(), ioException);
            }
        }

        return result;
    }

    /**
     * Initializes the SSL service.
     *
     * @throws  Exception If the service cannot be initialized.
     */
    public void init() throws Exception {
        // The handler package is registered before super.init runs. The property
        // tells java.net.URL where to look for protocol handlers such as https.
        System.setProperty("java.protocol.handler.pkgs",
                           "com.sun.net.ssl.internal.www.protocol");
        super.init();
    }

    /**
     * Reads the request of the endpoint if it has a socket; otherwise, or
     * if reading fails, parks the endpoint on the current worker thread.
     *
     * @param   runnable The endpoint to use.
     *
     * @return  The endpoint if its request was read, otherwise null.
     *
     * @throws  InterruptedException If reading the request was interrupted.
     */
    public Runnable swapRunnable(Runnable runnable)
                                 throws InterruptedException {
        Runnable result = null;

        SSLEndpoint sslEndpoint = (SSLEndpoint) runnable;
        // An endpoint without a socket is only parked for reuse, and null is returned.
        if (sslEndpoint.getSocket() != null) {
            try {
                sslEndpoint.readRequest();

                result = sslEndpoint;
            } catch (IOException ioException) {
                if (ioException instanceof InterruptedIOException) {
                    ioException.printStackTrace();
                    throw new InterruptedException(ioException.getMessage());
                }

                if (getLogger().isDebugEnabled()) {
                    getLogger().logDebug(
                        "" + ioException.getMessage(), ioException);
                }

                // After a failed read the endpoint is destroyed and still parked for reuse by
                // createRunnable.
                destroyRunnable(sslEndpoint, 3);

                WorkerThread workerThread = (WorkerThread)Thread.currentThread();
                workerThread.setServletRequest(sslEndpoint);
            }
        } else {
            WorkerThread workerThread = (WorkerThread)Thread.currentThread();
            workerThread.setServletRequest(sslEndpoint);
        }

        return result;
    }

    /**
     * Binds the server socket and applies the client authentication
     * setting.
     */
    protected void bindToSocket() throws IOException {
        // This must follow super.bindToSocket, which sets ss. When true, handshakes fail for
        // clients that present no certificate the truststore accepts.
        super.bindToSocket();

        ((SSLServerSocket)ss).setNeedClientAuth(clientAuth);
    }

    public String getServiceName() {
        return "SSL Service";
    }

    public String getMetricsPrefix() {
        return "web_ssl";
    }
}
