package jrun.ejb.beans;

import javax.ejb.EJBLocalObject;

/** Test bean: the local interface of the CMP 2.0 entity on the many side. */
public interface Item extends EJBLocalObject {
    String getProduct();
    int getQuantity();
    /**
     * Setting the order also moves the item into that order's item set.
     */
    PurchaseOrder getOrder();
    void setOrder(PurchaseOrder order);
}
