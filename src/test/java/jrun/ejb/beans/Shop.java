/*
 * The remote interface of the shop facade, through which the tests create orders and read them
 * back.
 */
package jrun.ejb.beans;

import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBObject;
import javax.ejb.FinderException;

/** Test bean: a stateless facade over the CMP 2.0 entities, with container-managed transactions. */
public interface Shop extends EJBObject {
    /**
     * outcome chooses between committing and two ways of rolling back, as ShopBean handles it.
     */
    void order(Integer id, String customer, String[] products, int outcome) throws RemoteException;
    boolean exists(Integer id) throws RemoteException;
    int itemCount(Integer id) throws FinderException, RemoteException;
    List ordersOf(String customer) throws FinderException, RemoteException;
    List productsOf(String customer) throws FinderException, RemoteException;
    /**
     * Gives the number of item beans made while selecting, not an item.
     */
    int selectItem(Integer itemId) throws FinderException, RemoteException;
    String productName(String id) throws FinderException, RemoteException;
}
