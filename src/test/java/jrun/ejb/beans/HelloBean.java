package jrun.ejb.beans;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * Test bean: a stateless session bean. Deployed twice: as Hello, and as RunAs with the run-as
 * role admin, where secretAs calls the secret of Hello.
 */
public class HelloBean implements SessionBean {
    /**
     * Static, so it counts every instance of this class, whichever deployment created it.
     */
    private static int instances;

    private SessionContext context;

    public String hello(String name) {
        return "Hello " + name;
    }

    public String caller() {
        // With no caller principal, this returns null rather than failing.
        return context.getCallerPrincipal() == null ? null : context.getCallerPrincipal().getName();
    }

    public String secret() {
        return "secret";
    }

    public String secretAs() {
        try {
            // Looks up Hello by its global name from inside the server; under RunAs the call
            // carries the admin role.
            Object home = new InitialContext().lookup("Hello");
            return ((HelloHome) PortableRemoteObject.narrow(home, HelloHome.class)).create().secret();
        } catch (Exception e) {
            // Any failure becomes a system exception, which the client sees as RemoteException.
            throw new EJBException(e);
        }
    }

    public void fail(boolean declared) throws HelloException {
        if (declared)
            throw new HelloException("declared");
        // Undeclared, so the container treats it as a system exception.
        throw new IllegalStateException("undeclared");
    }

    /**
     * The test calls this without a transaction and expects TransactionRequiredException before
     * the body runs.
     */
    public String mandatory() {
        return "in a transaction";
    }

    /**
     * Runs with NotSupported, where the context refuses to tell the rollback state.
     */
    public boolean outsideTransaction() {
        try {
            context.getRollbackOnly();
            return false;
        } catch (IllegalStateException expected) {
            return true;
        }
    }

    public int instances() {
        return instances;
    }

    /**
     * For a stateless bean this runs once per pooled instance, not once per client create, so the
     * count tracks instances.
     */
    public void ejbCreate() {
        synchronized (HelloBean.class) {
            instances++;
        }
    }
    public void setSessionContext(SessionContext context) { this.context = context; }
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
}
