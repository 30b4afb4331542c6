/*
 * A container-managed entity bean whose persistent fields and order relationship are abstract
 * accessors supplied by the container. setEntityContext counts every instance made in the static
 * beans field, which PurchaseOrderBean reads to see how many instances a select creates.
 */
package jrun.ejb.beans;

import javax.ejb.CreateException;
import javax.ejb.EntityContext;

/** Test bean: a CMP 2.0 entity bean on the many side of the relationship. */
public abstract class ItemBean extends EntityAdapter {
    static int beans;

    public void setEntityContext(EntityContext context) { beans++; }
    public abstract Integer getItemId();
    public abstract void setItemId(Integer id);
    public abstract String getProduct();
    public abstract void setProduct(String product);
    public abstract int getQuantity();
    public abstract void setQuantity(int quantity);
    public abstract PurchaseOrder getOrder();
    public abstract void setOrder(PurchaseOrder order);

    public Integer ejbCreate(Integer id, String product, int quantity) throws CreateException {
        setItemId(id);
        setProduct(product);
        setQuantity(quantity);
        // Returns null, as container-managed entities must; the key comes from the item id just
        // set.
        return null;
    }

    public void ejbPostCreate(Integer id, String product, int quantity) {}
}
