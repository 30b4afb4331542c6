/*
 * Stateful session bean holding an owner and an item list per instance, while the passivation
 * count is static and so sums the ejbPassivate calls of all carts in the JVM.
 */
package jrun.ejb.beans;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/** Test bean: a stateful session bean that counts its passivations. */
public class CartBean implements SessionBean {
    private static int passivations;

    private String owner;
    private ArrayList items = new ArrayList();

    public void add(String item) { items.add(item); }
    public List items() { return items; }
    public String owner() { return owner; }
    public int passivations() { return passivations; }

    public void ejbCreate(String owner) {
        this.owner = owner;
        // Replaces the list made by the field initializer, so each created cart starts empty.
        items = new ArrayList();
    }
    public void setSessionContext(SessionContext context) {}
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() { passivations++; }
}
