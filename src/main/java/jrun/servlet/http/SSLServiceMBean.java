package jrun.servlet.http;

import jrun.servlet.network.NetworkServiceMBean;

/**
 * This interface exposes the methods that may be exercised on objects of
 * type {@link SSLService} by remote users.
 */
public interface SSLServiceMBean extends NetworkServiceMBean {

    /**
     * Gets a reference to the {@link SSL}-side of this object.
     *
     * @return the SSL interface to this object
     */
    SSL getSSL();

    /**
     * Sets the keystore file to be used.
     *
     * @param keyStore the string representing the path of the keystore
     */
    void setKeyStore(String keyStore);

    /**
     * Sets the keystore password to be used.
     *
     * @param keyStorePassword the string representing the password
     *                         of the keystore
     */
    void setKeyStorePassword(String keyStorePassword);

    /**
     * Sets the truststore file to be used. This is used when authenticating
     * clients.
     *
     * @param trustStore the string representing the path of the truststore
     */
    void setTrustStore(String trustStore);

    /**
     * Whether to verify against the truststore.
     */
    void setClientAuth(boolean clientAuth);
}
