package jrun.servlet.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * SSLServerSocketFactory that uses the JSSE library and initializes the
 * KeyManagerFactory from the keyStore and keyStorePassword system
 * properties.
 */
public class JRunSSLServerSocketFactory extends SSLServerSocketFactory {
    
    /** Stores the default cipher suites supported by this SSL context. */
    public static String[] defaultCipherSuites;
    
    /**
     * Stores the cipher suites supported by this SSL context. This list should
     * not be confused with the list of default cipher suites.
     */
    public static String[] supportedCipherSuites;
    
    
    /**
     * This is static and written only by setType. Nothing in this class reads it.
     */
    public static String type;
    
    /**
     * This is built on the first createServerSocket call and then shared by every instance. Later
     * changes to the keystore properties do not affect it.
     */
    private static SSLServerSocketFactory sslServerSocketFactory;
    
    
    public ServerSocket createServerSocket(int port)
    throws IOException {
        if (sslServerSocketFactory == null) {
            sslServerSocketFactory = (SSLServerSocketFactory)getDefault();
        }
        return sslServerSocketFactory.createServerSocket(port);
    }
    
    public ServerSocket createServerSocket(int port, int backlog)
    throws IOException {
        if (sslServerSocketFactory == null) {
            sslServerSocketFactory = (SSLServerSocketFactory)getDefault();
        }
        return sslServerSocketFactory.createServerSocket(port, backlog);
    }
    
    /**
     * Creates an <code>SSLServerSocket</code> on the specified port, with the
     * specified listen backlog queue size, and to bind that port to the
     * specified local address.
     *
     * @param port The port number to create the socket on.
     * @param backlog The number of connections to queue while the socket is
     * busy with another connection.
     * @param ifAddress The address to bind the local address to.
     *
     * @return a ServerSocket bound to the specified address and port used
     * used to service the channel.
     */
    public ServerSocket createServerSocket(int port, int backlog,
    InetAddress ifAddress)
    throws IOException {
        if (sslServerSocketFactory == null) {
            sslServerSocketFactory = (SSLServerSocketFactory)getDefault();
        }
        return sslServerSocketFactory.createServerSocket(port, backlog,
        ifAddress);
    }
    
    /**
     * Returns the list of cipher suites which are enabled by default.
     *
     * @return <code>String</code> array of SSL cipher suites that are
     * enabled by default.
     */
    public String[] getDefaultCipherSuites() {
        // The suites come from a freshly built context and are cached in a static field, so later
        // calls return the same array.
        if (defaultCipherSuites == null) {
            SSLServerSocketFactory sslServerSocketFactory =
            (SSLServerSocketFactory)getDefault();
            defaultCipherSuites = sslServerSocketFactory.
            getDefaultCipherSuites();
        }
        return defaultCipherSuites;
    }
    
    /**
     * Builds a new TLS <code>SSLServerSocketFactory</code> from the JKS
     * keystore named by the system properties.
     *
     * @return a <code>SSLServerSocketFactory</code> instance, or null if it
     * could not be created.
     */
    public static ServerSocketFactory getDefault() {
        // Each call reads the keystore file again; nothing is cached here. Any failure is printed,
        // and null is returned.
        SSLServerSocketFactory serverSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyManagerFactory keyManagerFactory = 
                KeyManagerFactory.getInstance("SunX509");
            KeyStore keyStore = KeyStore.getInstance("JKS");
            String 
                keyStoreFileName = System.getProperty("javax.net.ssl.keyStore"),
                sPP = System.getProperty("javax.net.ssl.keyStorePassword");
            // Both javax.net.ssl.keyStore and keyStorePassword must be set, for example through
            // the SSLService setters. Otherwise an exception is caught below and null is returned.
            // The one password opens both the keystore and its keys.
            char[] passphrase = sPP.toCharArray();
            // The stream is closed even when load throws.
            try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFileName)) {
                keyStore.load(keyStoreStream, passphrase);
            }
            keyManagerFactory.init(keyStore, passphrase);
            // Null trust managers and a null SecureRandom select the installed defaults.
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            serverSocketFactory = sslContext.getServerSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverSocketFactory;
    }
    
    /**
     * Returns the cipher suites available for use on SSL connections
     * created by this factory.
     *
     * @return <code>String</code> array of SSL cipher suites that are
     * available for use.
     */
    public String[] getSupportedCipherSuites() {
        // This is cached like the default suites, in a separate static array.
        if (supportedCipherSuites == null) {
            SSLServerSocketFactory sslServerSocketFactory =
            (SSLServerSocketFactory)getDefault();
            supportedCipherSuites = sslServerSocketFactory.
            getSupportedCipherSuites();
        }
        return supportedCipherSuites;
    }
    
    /**
     * Stores the type.
     */
    public void setType(String type) {
        JRunSSLServerSocketFactory.type = type;
    }
    
}
