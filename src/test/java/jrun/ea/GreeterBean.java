/*
 * Session bean whose only business method builds a greeting; its lifecycle callbacks are empty.
 */
package jrun.ea;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/** Stateless session bean of the test enterprise application. */
public class GreeterBean implements SessionBean {
    /**
     * A null name gives "Hello null" through string concatenation.
     */
    public String greet(String name) {
        return "Hello " + name;
    }

    public void ejbCreate() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void ejbRemove() {
    }

    public void setSessionContext(SessionContext context) {
    }
}
