/*
 * Remote EJB interface through which a client drives JDBC objects held on the server. Each invoke
 * method takes a RemoteSQLInvocation aimed at one kind of object, from the data source down to
 * result sets and LOBs. It returns the call's result or an identifier for a new server-side
 * object.
 */
package solberel.comp.sql;

import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBObject;

import jrun.sql.RemoteSQLInvocation;

public interface SQLInvoker extends EJBObject {
	/**
	 * Names the JDBC pool the bean was created for.
	 */
	public String getPoolName() throws RemoteException;
	public Object invokeDatabaseMetaData(RemoteSQLInvocation invoke) throws RemoteException, SQLException;
	public Object invokeDataSource(RemoteSQLInvocation invoke) throws RemoteException, SQLException;
	public Object invokeConnection(RemoteSQLInvocation invoke) throws RemoteException, SQLException;
	public Object invokeStatement(RemoteSQLInvocation invoke) throws RemoteException, SQLException;
	public Object invokeResultSet(RemoteSQLInvocation invoke) throws RemoteException, SQLException;
	public Object invokeResultSetMetaData(RemoteSQLInvocation invoke) throws RemoteException, SQLException;
	public Object invokeBlob(RemoteSQLInvocation invoke) throws RemoteException, SQLException;
	public Object invokeClob(RemoteSQLInvocation invoke) throws RemoteException, SQLException;
}
