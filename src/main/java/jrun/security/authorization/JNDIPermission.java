/*
 * Defines a JRun security permission for JNDI operations, with action constants for bind, lookup,
 * rebind, unbind and context creation.
 */
package jrun.security.authorization;

public class JNDIPermission extends JRunSecurityPermission {
    public static final String BIND_ACTION = "bind";
    public static final String LOOKUP_ACTION = "lookup";
    public static final String REBIND_ACTION = "rebind";
    public static final String UNBIND_ACTION = "unbind";
    public static final String CREATE_CONTEXT_ACTION = "create-context";
    
    public JNDIPermission(String name, String actions) {
        super(name, actions);
    }
}
