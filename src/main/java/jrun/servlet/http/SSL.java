package jrun.servlet.http;

/**
 * This interface exposes the methods that may be exercised on objects of
 * type {@link SSLService} by remote users.
 */
public interface SSL extends SSLServiceMBean {

}
