/*
 * Implements both the client and server halves of the IIOP security service. On the client,
 * getSecurityContext returns null for local targets and otherwise asks a SecurityMechanismSelector
 * for a context; receivedReply throws when the target rejects it. On the server,
 * setSecurityContext has the selector evaluate trust in the received context. It then picks a
 * credential class and calls authenticate, which logs the user in through the JRunSecurityManager
 * found by JNDI and stores the resulting security ID in JRunClientSecurityContext.
 * unsetSecurityContext later clears that ID for remote connections.
 */
package solberel.iiop.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;

import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;

import solberel.iiop.ORBManager;
import solberel.util.Trace;

public class SecurityServiceImpl implements SecurityService {
    /**
     * Mirrors the Trace.iiop flag and gates the println and stack-trace output below.
     */
    private static final boolean debug = Trace.iiop;
    /**
     * Compared with the method name in setSecurityContext so that failures on _is_a calls print no
     * stack trace.
     */
    private String IS_A = "_is_a";

    public SecurityContext getSecurityContext(org.omg.CORBA.Object effective_target) throws InvalidMechanismException, InvalidIdentityTokenException {
        SecurityContext context = null;

        // A local target needs no security context, and returning null tells the caller none is
        // required.
        if (ORBManager.isLocal(effective_target)) {
            if (Trace.iiop) {
                Trace.trace("target is local, returning null SecurityContext");
            }
            return null;
        }

        try {
            SecurityMechanismSelector sms = new SecurityMechanismSelector();
            context = sms.selectSecurityContext();
            
        } catch (InvalidMechanismException ime) {
            if (Trace.iiop) { 
                Trace.trace(ime.toString());
                ime.printStackTrace();
            }
            // Rethrown as a new exception of the same type holding only the message, so the caller
            // does not get the original stack trace.
            throw new InvalidMechanismException(ime.getMessage());

        } catch (InvalidIdentityTokenException iite) {
            if (Trace.iiop) {
                Trace.trace(iite.getMessage());
                iite.printStackTrace();
            }
            throw new InvalidIdentityTokenException(iite.getMessage());

        } catch (SecurityMechanismException sme) {
            if (Trace.iiop) {
                Trace.trace(sme.getMessage());
                sme.printStackTrace();
            }
            // getSecurityContext does not declare this exception type, so it is converted to an
            // unchecked RuntimeException.
            throw new RuntimeException(sme.getMessage());
        }
        return context;
    }

    
    public void receivedReply(int reply_status, org.omg.CORBA.Object effective_target) {
        // Only a failed status aborts the call by throwing, while retry and passed statuses are
        // just traced.
        if (reply_status == STATUS_FAILED) {
            System.out.println("Failed status");
            throw new RuntimeException("Target did not accept security context");
        } else if (reply_status == STATUS_RETRY) {
            if (debug) System.out.println("Retry status");
        } else {
            if (debug) System.out.println("Passed status");
        }
    }

    
    public int setSecurityContext(SecurityContext context, byte[] object_id, String method) {
    
        // XXX Return STATUS_PASSED if there is no security context
        // XXX Return STATUS_FAILED if evaluateTrust fails

        if (debug) System.out.println("ABOUT TO EVALUATE TRUST");
        SecurityContext ssc = null;
        Class cls = null;
        try {
            Subject s = null;
            SecurityMechanismSelector sms = new SecurityMechanismSelector();

            // A null result means there is nothing to authenticate, so the request passes.
            ssc = sms.evaluateTrust(context, object_id);
            if (ssc == null) {
                if (debug) System.out.println("No SecurityContext");
                return STATUS_PASSED;
            }

            // The authentication credential class is preferred, and the identity class is used
            // when there is none.
            if (ssc.authcls != null) {
                cls = ssc.authcls;
            } else {
                cls = ssc.identcls;
            }
                
            s = ssc.subject;
        } catch (Exception e) {

            // exceptions raised for IS_A calls are not printed
            if (!method.equals(IS_A)) 
                if (debug) e.printStackTrace();
            // Any exception during trust evaluation is reported as STATUS_FAILED instead of
            // propagating to the ORB.
            return STATUS_FAILED;
        }

        try {
            // ssc is non-null here because a null result returned earlier; login errors also map
            // to STATUS_FAILED.
            authenticate(ssc.subject, cls);
        } catch (Exception e) {

            // exceptions raised for IS_A calls are not printed
            if (!method.equals(IS_A)) 
                if (debug) e.printStackTrace();
            return STATUS_FAILED;
        }

        return STATUS_PASSED;
    }


    public void sendingReply(SecurityContext context) {
    }


    public void unsetSecurityContext() {

        boolean isLocal = true;
        // A server connection context with a socket marks the call as remote, and only then is the
        // security ID cleared.
        ServerConnectionContext scc = SecurityMechanismSelector.getServerConnectionContext();
        if (scc != null) {
            if (scc.getSocket() != null) {
                isLocal = false;
            }
        }

        if (!isLocal) {
            JRunClientSecurityContext.setSecurityID(null);
        }
    }


    private void authenticate(final Subject s, final Class cls) 
    throws SecurityMechanismException {

        try { 
            String user = null;
            String password = null;

            // Reads the first private credential of class cls with elevated privileges; a
            // credential that is not a PasswordCredential fails the cast and is rethrown below.
            PasswordCredential cred = (PasswordCredential) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Iterator iterator = s.getPrivateCredentials(cls).iterator();
                    if (iterator.hasNext()) {
                        return iterator.next();
                    } 
                    return null;
                }
            });

            if (cred != null) {
                user = cred.getUser();
                password = cred.getPassword();
            } else {
                // Falls back to the first public credential; a GSSUPName supplies only a user, so
                // password stays null.
                Object gssupname = AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        Iterator iterator = s.getPublicCredentials(cls).iterator();
                        if (iterator.hasNext()) {
                            return iterator.next();
                        }
                        return null;
                    }
                });

                if (gssupname instanceof GSSUPName) {
                    user = ((GSSUPName) gssupname).getUser();
                }
            }

            Context ctx = new InitialContext();
            JRunSecurityManager jrsm = (JRunSecurityManager) ctx.lookup("jrun:service/JRunSecurityManager");
            if (Trace.security) { Trace.trace("Loggin in JRun user: " + user); }
            // A missing user is sent as an empty string, and the host is fixed as localhost.
            Object secId = jrsm.authenticateSecurityContext( (user != null) ? user : "", password, "localhost" );
            JRunClientSecurityContext.setSecurityID(secId);

        } catch (Exception e) {
            if (Trace.iiop) e.printStackTrace();
            // Any failure, including the JNDI lookup, becomes a SecurityMechanismException, which
            // setSecurityContext turns into STATUS_FAILED.
            throw new SecurityMechanismException ("Cannot login user:" + e.getMessage());
        }

    }
}
