package jrun.ejb.beans;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/** Test bean: the local home of the CMP 2.0 entity on the many side. */
public interface ItemHome extends EJBLocalHome {
    /**
     * ShopBean.order builds each id as the order id times 100 plus the item's index, so order 7's
     * third item is 702.
     */
    Item create(Integer id, String product, int quantity) throws CreateException;
    Item findByPrimaryKey(Integer id) throws FinderException;
}
