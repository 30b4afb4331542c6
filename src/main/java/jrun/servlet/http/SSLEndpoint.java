package jrun.servlet.http;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Web endpoint for SSL connections.
 */
public final class SSLEndpoint extends WebEndpoint {

    /** Peer certificates converted to java.security.cert form. */
    X509Certificate[] x509Certs;

    /** Cipher Suite being used for this SSL socket connection */
    String sslCipherSuite;

    /** Keysize of the pipe in this SSL socket connection */
    Integer sslKeySize;

    /**
     ** Creates an SSLEndpoint instance.
     **
     ** @param  webService      The owning web service.
     ** @param  socket          SSL socket.
     ** @param  timeout         The operation timeout in milliseconds.
     **
     ** @throws IOException If the endpoint cannot be set up.
     */
    public SSLEndpoint(WebService webService, SSLSocket socket, int timeout)
        throws IOException {
        super(webService, timeout);
        setSocket(socket);
        verify(socket);
        expose(socket);
    }

    /**
     ** Reads the peer certificate chain of the session.
     **
     ** @param  socket the accepted socket connection
     */
    protected void verify(SSLSocket socket) {
        // getSession starts the handshake if it has not yet taken place.
        SSLSession session = socket.getSession();
        if (session == null) return;

        java.security.cert.Certificate[] jsseCerts = null;
        try {
            jsseCerts = session.getPeerCertificates();

            if (jsseCerts == null)
                jsseCerts = new java.security.cert.Certificate[0];
        } catch (SSLPeerUnverifiedException spue) {
            logger.logDebug(" verify: SSLPeerUnverifiedException");
            jsseCerts = new java.security.cert.Certificate[0];
        }
    }

    /**
     ** Determine the SSL cipher suite being used, as well as the key size
     ** and the certificate chain.
     **
     ** @param  socket the accepted socket connection
     */
    protected void expose(SSLSocket socket) {
        SSLSession session = socket.getSession();
        if (session == null) return;

        // These values are also kept in fields, because readRequest sets the same attributes
        // again.
        String cipherSuite = session.getCipherSuite();
        if (cipherSuite != null) {
            setAttribute("javax.servlet.request.cipher_suite", cipherSuite);
            sslCipherSuite = cipherSuite;
        }

        // This is null when the session holds no value under this name, and null is then stored as
        // the attribute.
        Integer keySize = (Integer)
            session.getValue("javax.servlet.request.key_size");
        setAttribute("javax.servlet.request.key_size", keySize);
        sslKeySize = keySize;

        // Converted chains are cached on the SSLSession, so a resumed session skips conversion. On
        // this path x509Certs is left unchanged.
        Object cached = session.getValue("javax.servlet.request.X509Certificate");
        if (cached != null) {
            setAttribute("javax.servlet.request.X509Certificate", cached);
            return;
        } 

        java.security.cert.Certificate[] jsseCerts = null;
        try {
            jsseCerts = session.getPeerCertificates();

            if (jsseCerts == null)
                jsseCerts = new java.security.cert.Certificate[0];

            x509Certs = new X509Certificate[jsseCerts.length];
            for(int i = 0; i < x509Certs.length; i++) {
                x509Certs[i] = (X509Certificate) jsseCerts[i];
            }
        } catch (Throwable t) {
            // On any failure nothing is cached on the session.
            return;
        }

        // An empty chain, such as one with no client certificate, is not cached, so later
        // connections on the session convert again.
        if (x509Certs != null && x509Certs.length >= 1) {
            session.putValue("javax.servlet.request.X509Certificate", x509Certs);
            logger.logDebug(" expose: Exposing converted certificates");
        }
    }

    /**
     * Reads the request headers.
     */
    protected void readRequest()
        throws IOException {
        super.readRequest();

        // These are set again for each request read on this endpoint, after super.readRequest has
        // run.
        if (x509Certs != null) {
            logger.logDebug("setting certs in attributes: " + x509Certs);
            setAttribute("javax.servlet.request.X509Certificate", x509Certs);
        }

        setAttribute("javax.servlet.request.cipher_suite", sslCipherSuite);
        setAttribute("javax.servlet.request.key_size", sslKeySize);
    }

    /**
     * Gets the scheme of the request URL, e.g. http, https.
     *
     * @return The request scheme
     */
    public String getScheme() {
        return "https";
    }

    /**
     * Returns a boolean indicating whether or not the request was made 
     * using a secure channel, such as HTTPS.
     *
     * @return a boolean indicating if the request was made using a secure
     *         channel
     */
    public boolean isSecure() {
        return true;
    }
}
