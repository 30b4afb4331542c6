/*
 * Reaches the purchase order and item entities through local homes, looked up in java:comp/env on
 * every call, and the product entity through its remote home. order creates an order and all its
 * items in one container-managed transaction. The outcome, applied only after they exist, decides
 * whether any of them is kept.
 */
package jrun.ejb.beans;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Test bean: creates and reads orders through the local homes. order ends normally (outcome 0),
 * with a system exception (1), or after setRollbackOnly (2).
 */
public class ShopBean implements SessionBean {
    private SessionContext context;

    /**
     * A missing name becomes an EJBException, a system exception, so the container ends the call
     * with a rollback and the remote caller gets a RemoteException.
     */
    private Object lookup(String name) {
        try {
            return new InitialContext().lookup(name);
        } catch (NamingException e) {
            throw new EJBException(e);
        }
    }

    private PurchaseOrderHome orders() {
        return (PurchaseOrderHome) lookup("java:comp/env/ejb/PurchaseOrder");
    }

    public void order(Integer id, String customer, String[] products, int outcome) {
        try {
            // The total is the product count: 3.0 for three products.
            PurchaseOrder order = orders().create(id, customer, products.length);
            ItemHome items = (ItemHome) lookup("java:comp/env/ejb/Item");
            for (int i = 0; i < products.length; i++)
                order.getItems().add(items.create(new Integer(id.intValue() * 100 + i), products[i], i + 1));
        } catch (CreateException e) {
            throw new EJBException(e);
        }
        // Checked only after the order and its items are created, so a rollback has stored work to
        // undo.
        if (outcome == 1)
            throw new IllegalStateException("system exception");
        if (outcome == 2)
            context.setRollbackOnly();
    }

    public boolean exists(Integer id) {
        try {
            // Any FinderException, an unknown id included, counts as absent.
            orders().findByPrimaryKey(id);
            return true;
        } catch (FinderException e) {
            return false;
        }
    }

    public int itemCount(Integer id) throws FinderException {
        return orders().findByPrimaryKey(id).getItems().size();
    }

    public List ordersOf(String customer) throws FinderException {
        List ids = new ArrayList();
        for (Iterator i = orders().findByCustomer(customer).iterator(); i.hasNext();)
            ids.add(((PurchaseOrder) i.next()).getPrimaryKey());
        return ids;
    }

    public List productsOf(String customer) throws FinderException {
        // Copied into an ArrayList so the select's result is returned as a List.
        return new ArrayList(orders().products(customer));
    }

    public int selectItem(Integer itemId) throws FinderException {
        return orders().selectItem(itemId);
    }

    public String productName(String id) throws FinderException, RemoteException {
        // Product is bound under a global name and has a remote home, so it is narrowed as a
        // client would do.
        ProductHome products = (ProductHome) javax.rmi.PortableRemoteObject.narrow(
            lookup("Product"), ProductHome.class);
        return products.findByPrimaryKey(id).getName();
    }

    public void ejbCreate() {}
    /**
     * Kept so order can mark the transaction rollback-only.
     */
    public void setSessionContext(SessionContext context) { this.context = context; }
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
}
