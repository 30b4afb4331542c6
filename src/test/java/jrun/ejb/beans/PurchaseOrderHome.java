package jrun.ejb.beans;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/** Test bean: the local home of the CMP 2.0 entity bean, with EJB QL finders and a home method. */
public interface PurchaseOrderHome extends EJBLocalHome {
    PurchaseOrder create(Integer id, String customer, double total) throws CreateException;
    PurchaseOrder findByPrimaryKey(Integer id) throws FinderException;
    Collection findByCustomer(String customer) throws FinderException;
    Collection findLarge(double total, int quantity) throws FinderException;
    Collection products(String customer) throws FinderException;
    int selectItem(Integer itemId) throws FinderException;
}
