package jrun.servlet.jrpp;

import jrun.servlet.http.JRunSSLServerSocketFactory;

/**
 * SSL server socket factory used by the proxy service.
 */
public class JRunProxySSLServerSocketFactory extends JRunSSLServerSocketFactory {

}
