package solberel.comp.sql;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the SQL invoker bean (JNDI name JRunSQLInvoker): one invoker a client, on a named pool.
 */
public interface SQLInvokerHome extends EJBHome {
	/**
	 * This throws SQLInvokerException when the invoker can't be made, for example for an unknown
	 * pool name.
	 */
	public SQLInvoker create(String poolName)
		throws RemoteException, CreateException, SQLInvokerException;
}
