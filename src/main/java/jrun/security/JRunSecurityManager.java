package jrun.security;

/**
 * The security manager of a server, as the other services hold it.
 */
public interface JRunSecurityManager extends JRunSecurityManagerServiceMBean {
}
