package jrun.ejb.beans;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/** Test bean: the remote home of the CMP 1.1 entity bean. */
public interface ProductHome extends EJBHome {
    Product create(String id, String name, int price) throws CreateException, RemoteException;
    /**
     * The key is the String id given to create; ShopBean.productName finds a product through it.
     */
    Product findByPrimaryKey(String id) throws FinderException, RemoteException;
}
