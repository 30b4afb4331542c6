package jrun.ejb.beans;

import java.util.Collection;

import javax.ejb.EJBLocalObject;

/** Test bean: the local interface of a CMP 2.0 entity bean. */
public interface PurchaseOrder extends EJBLocalObject {
    String getCustomer();
    double getTotal();
    /**
     * The many side of the relationship: a collection of Item local objects.
     */
    Collection getItems();
}
