/*
 * When no key store exists under the test server's root, keytool creates a self-signed RSA one and
 * the server is stopped, so the next request starts it with the new store. The client then trusts
 * that same store and fetches the index page over TLS through Http.exchange.
 */
package jrun.servlet.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

import jrun.servlet.Http;
import solberel.kernel.TestServer;

/**
 * HTTPS on the SSL service's port, with a key store made by keytool before the server starts.
 */
public class SSLServiceTest
{
    public static final int SSL_PORT = 9100;

    @Test
    public void answersOverTls() throws Exception
    {
        File keyStore = new File(TestServer.getRootDirectory(), "lib/keyStore");
        if (!keyStore.exists()) {
            Process keytool = new ProcessBuilder(new String[] {"keytool", "-genkeypair", "-alias", "jrun",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "JKS",
                "-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit"})
                .inheritIO().start();
            // A non-zero exit from keytool fails the test before the server is stopped.
            assertEquals(0, keytool.waitFor());
            // the SSL service reads its key store when it starts
            TestServer.stop();
        }
        // waits for the applications to be deployed
        Http.get("/index.html");

        KeyStore trusted = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(keyStore);
        trusted.load(in, "changeit".toCharArray());
        in.close();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // Trusting only the server's own certificate lets the self-signed handshake succeed; no
        // key managers are passed, since the client presents no certificate.
        context.init(null, tmf.getTrustManagers(), null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", SSL_PORT);
        try {
            // Forcing the handshake before writing makes a TLS failure show up before any HTTP is
            // sent.
            socket.startHandshake();
            Http https = Http.exchange(socket, "GET", "/index.html", new String[0], null);
            assertEquals(200, https.status);
            assertTrue(https.body.indexOf("<h1>Default Application</h1>") != -1);
        } finally {
            socket.close();
        }
    }
}
