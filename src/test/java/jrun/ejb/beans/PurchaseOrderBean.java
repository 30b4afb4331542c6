/*
 * A container-managed order entity with abstract persistent fields, an items collection and two
 * select methods the container supplies. Its two home methods wrap those selects for the local
 * home's products and selectItem calls.
 */
package jrun.ejb.beans;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

/** Test bean: a CMP 2.0 entity bean with a one-to-many relationship and a select method. */
public abstract class PurchaseOrderBean extends EntityAdapter {
    public abstract Integer getOrderId();
    public abstract void setOrderId(Integer id);
    public abstract String getCustomer();
    public abstract void setCustomer(String customer);
    public abstract double getTotal();
    public abstract void setTotal(double total);
    public abstract Collection getItems();
    public abstract void setItems(Collection items);
    public abstract Collection ejbSelectProducts(String customer, int quantity) throws FinderException;

    /**
     * Backs the home method products, always passing quantity 1 to the select.
     */
    public Collection ejbHomeProducts(String customer) throws FinderException {
        return ejbSelectProducts(customer, 1);
    }

    public abstract Item ejbSelectItem(Integer itemId) throws FinderException;

    /** Selects the item and gives the number of item beans made meanwhile. */
    public int ejbHomeSelectItem(Integer itemId) throws FinderException {
        // Reads the shared instance counter before and after the select: 7 before and 8 after
        // gives 1 new item bean.
        int beans = ItemBean.beans;
        ejbSelectItem(itemId);
        return ItemBean.beans - beans;
    }

    public Integer ejbCreate(Integer id, String customer, double total) throws CreateException {
        setOrderId(id);
        setCustomer(customer);
        setTotal(total);
        // A null return, as container-managed entities require.
        return null;
    }

    public void ejbPostCreate(Integer id, String customer, double total) {}
}
