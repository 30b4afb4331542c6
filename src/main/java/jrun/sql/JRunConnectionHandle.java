/*
 * Wraps a pooled JRunConnection in a handle that application code uses as an ordinary JDBC
 * Connection and as an XAConnection. Nearly every method first calls assertConnectionExists, which
 * throws SQLException once clearConnection has nulled pcon, and then forwards the call. Most JDBC
 * calls go to pcon itself, while the JDBC 4 calls go to the physical connection that pcon exposes.
 * Closing the handle asks pcon to send its close event rather than closing the database link.
 * Listener methods and isClosed tolerate a detached handle instead of throwing.
 */
package jrun.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;

import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import solberel.util.RB;

/**
 * This is a wrapper for the JRunConnection. This is used to prevent the end-user from accidentally
 * closing single connections.
 *
 */
public class JRunConnectionHandle implements java.sql.Connection, XAConnection, Serializable
{

    /**
     * Target of every forwarded call; null means the handle is detached, which is the state every
     * guard below checks.
     */
    private JRunConnection pcon;

    /**
     * The argument is stored as given, so passing null yields a handle that is detached from the
     * start.
     */
    public JRunConnectionHandle (JRunConnection c)
    {
        pcon = c;
    }

    /**
     * Package-private detach step; afterwards forwarding methods throw, listener methods do
     * nothing, isClosed returns true and toString shows null. Nothing in this class sets pcon
     * again.
     */
    void clearConnection ()
    {
        pcon = null;
    }

    /**
     * Guard run first by the forwarding methods so a detached handle fails with a SQLException
     * whose text comes from the resource bundle by key, instead of a NullPointerException on pcon.
     */
    void assertConnectionExists () throws SQLException
    {
        if (pcon == null)
        {
            throw new SQLException(RB.getString(JRunConnectionHandle.class, "JRunConnectionHandle.timeout"));
        }
    }

    /**
     * Does not close anything directly and does not clear pcon; pcon is told to send its close
     * event. Closing an already detached handle throws from the guard.
     */
    public void close () throws SQLException
    {
        assertConnectionExists();
        pcon.sendCloseEvent();
    }
    
    /**
     * Hands out the underlying connection from pcon; calls made on it bypass this handle's guard
     * entirely.
     */
    public Connection getPhysicalConnection()
    throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection();
    }

    /**
     * Statements come from pcon, so they are whatever pcon creates, not objects tied to this
     * handle.
     */
    public java.sql.Statement createStatement () throws SQLException
    {
        assertConnectionExists();
        return pcon.createStatement();
    }

    public java.sql.PreparedStatement prepareStatement (String sql) throws SQLException
    {
        assertConnectionExists();
        return pcon.prepareStatement(sql);
    }

    public java.sql.CallableStatement prepareCall (String sql) throws SQLException
    {
        assertConnectionExists();
        return pcon.prepareCall(sql);
    }

    public String nativeSQL (String sql) throws SQLException
    {
        assertConnectionExists();
        return pcon.nativeSQL(sql);
    }

    public void setAutoCommit (boolean autoCommit) throws SQLException
    {
        assertConnectionExists();
        pcon.setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit () throws SQLException
    {
        assertConnectionExists();
        return pcon.getAutoCommit();
    }

    /**
     * Commit and rollback go through pcon, which may enforce its own transaction rules before
     * reaching the database.
     */
    public void commit () throws SQLException
    {
        assertConnectionExists();
        pcon.commit();
    }

    public void rollback () throws SQLException
    {
        assertConnectionExists();
        pcon.rollback();
    }

    /**
     * Deliberately skips the guard so it never throws for a detached handle. It returns false only
     * when pcon is set and not transaction-manager controlled; for example, an attached pcon whose
     * isTmControlled() is true still reports closed.
     */
    public boolean isClosed () throws SQLException
    {
        if (pcon != null && !pcon.isTmControlled())
            return false;
        else
            return true;
    }

    public DatabaseMetaData getMetaData () throws SQLException
    {
        assertConnectionExists();
        return pcon.getMetaData();
    }

    public void setReadOnly (boolean readOnly) throws SQLException
    {
        assertConnectionExists();
        pcon.setReadOnly(readOnly);
    }

    public boolean isReadOnly () throws SQLException
    {
        assertConnectionExists();
        return pcon.isReadOnly();
    }

    public void setCatalog (String catalog) throws SQLException
    {
        assertConnectionExists();
        pcon.setCatalog(catalog);
    }

    public String getCatalog () throws SQLException
    {
        assertConnectionExists();
        return pcon.getCatalog();
    }

    public void setTransactionIsolation (int level) throws SQLException
    {
        assertConnectionExists();
        pcon.setTransactionIsolation(level);
    }

    public int getTransactionIsolation () throws SQLException
    {
        assertConnectionExists();
        return pcon.getTransactionIsolation();
    }

    public SQLWarning getWarnings () throws SQLException
    {
        assertConnectionExists();
        return pcon.getWarnings();
    }
    
    public void clearWarnings () throws SQLException
    {
        assertConnectionExists();
        pcon.clearWarnings();
    }

    /**
     * Parameter name is kept as it stands; the value is passed unchanged as the concurrency
     * argument.
     */
    public java.sql.Statement createStatement (int resultSetType, int resultSetPconcurrency) throws SQLException
    {
        assertConnectionExists();
        return pcon.createStatement(resultSetType, resultSetPconcurrency);
    }
    
    public java.sql.PreparedStatement prepareStatement (String sql, int resultSetType, int resultSetPconcurrency) throws SQLException
    {
        assertConnectionExists();
        return pcon.prepareStatement(sql, resultSetType, resultSetPconcurrency);
    }

    public java.sql.CallableStatement prepareCall (String sql, int resultSetType, int resultSetPconcurrency) throws SQLException
    {
        assertConnectionExists();
        return pcon.prepareCall(sql, resultSetType, resultSetPconcurrency);
    }

    public java.util.Map getTypeMap() throws SQLException
    {
        assertConnectionExists();
        return pcon.getTypeMap();
    }

    public void setTypeMap(java.util.Map map) throws SQLException
    {
        assertConnectionExists();
        pcon.setTypeMap(map);
    }

    /**
     * Holdability, savepoint and the extended statement factories below follow the same
     * guard-then-forward pattern through pcon.
     */
    public int getHoldability() throws SQLException {
        assertConnectionExists();
        return pcon.getHoldability();
    }

    public void setHoldability(int holdability) throws SQLException {
        assertConnectionExists();
        pcon.setHoldability(holdability);
    }

    public java.sql.Savepoint setSavepoint() throws SQLException {

        assertConnectionExists();
        return pcon.setSavepoint();
    }

    public void releaseSavepoint(java.sql.Savepoint savepoint) throws SQLException {
        assertConnectionExists();
        pcon.releaseSavepoint(savepoint);
    }

    public void rollback(java.sql.Savepoint savepoint) throws SQLException {
        assertConnectionExists();
        pcon.rollback(savepoint);
    }

    public java.sql.Statement createStatement(int resultSetType,
		      int resultSetConcurrency,
		      int resultSetHoldability) throws SQLException {
        assertConnectionExists();
        return pcon.createStatement(resultSetType, resultSetConcurrency,
                        resultSetHoldability);
    }

    public java.sql.CallableStatement prepareCall(String sql,
		      int resultSetType,
		      int resultSetConcurrency,
		      int resultSetHoldability) throws SQLException {
        assertConnectionExists();
        return pcon.prepareCall(sql, resultSetType, resultSetConcurrency,
                        resultSetHoldability);
    }

    public java.sql.PreparedStatement prepareStatement(String sql,
		       int autoGeneratedKeys) throws SQLException {
        assertConnectionExists();
        return pcon.prepareStatement(sql, autoGeneratedKeys);
    }

    public java.sql.PreparedStatement prepareStatement(String sql,
		       int resultSetType,
		       int resultSetConcurrency,
		       int resultSetHoldability) throws SQLException {
        assertConnectionExists();
        return pcon.prepareStatement(sql, resultSetType, resultSetConcurrency,
                        resultSetHoldability);
    }

    public java.sql.PreparedStatement prepareStatement(String sql,
		       int columnIndexes[]) throws SQLException {
        assertConnectionExists();
        return pcon.prepareStatement(sql, columnIndexes);
    }

    public java.sql.Savepoint setSavepoint(String name) throws SQLException {
        assertConnectionExists();
        return pcon.setSavepoint(name);
    }

    public java.sql.PreparedStatement prepareStatement(String sql,
		       String columnNames[]) throws SQLException {
        assertConnectionExists();
        return pcon.prepareStatement(sql, columnNames);
    }


    //------------------ JDBC 4 Methods ---------------

    public void abort(java.util.concurrent.Executor executor) throws SQLException {
        // From here on, JDBC 4 calls skip pcon's own methods and act on
        // pcon.getPhysicalConnection(), so any bookkeeping pcon does for its own methods is not
        // applied to them.
        assertConnectionExists();
        // Aborts the physical connection itself, not just this handle.
        pcon.getPhysicalConnection().abort(executor);
    }

    /**
     * Arrays, LOBs, SQLXML and structs are created by the physical connection and tied to it.
     */
    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().createArrayOf(typeName, elements);
    }

    public java.sql.Blob createBlob() throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().createBlob();
    }

    public java.sql.Clob createClob() throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().createClob();
    }

    public java.sql.NClob createNClob() throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().createNClob();
    }

    public java.sql.SQLXML createSQLXML() throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().createSQLXML();
    }

    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().createStruct(typeName, attributes);
    }

    public java.util.Properties getClientInfo() throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().getClientInfo(name);
    }

    public int getNetworkTimeout() throws SQLException {
        // Network timeout is read from and written to the physical connection, so it affects every
        // later user of that connection.
        assertConnectionExists();
        return pcon.getPhysicalConnection().getNetworkTimeout();
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
        assertConnectionExists();
        pcon.getPhysicalConnection().setNetworkTimeout(executor, milliseconds);
    }

    public String getSchema() throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().getSchema();
    }

    public void setSchema(String schema) throws SQLException {
        assertConnectionExists();
        pcon.getPhysicalConnection().setSchema(schema);
    }

    /**
     * A detached handle throws here rather than returning false; only an attached one reports the
     * physical connection's validity within timeout seconds.
     */
    public boolean isValid(int timeout) throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().isValid(timeout);
    }

    /**
     * The interface check is made against the physical connection, not against this handle.
     */
    public Object unwrap(Class iface) throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().unwrap(iface);
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        assertConnectionExists();
        return pcon.getPhysicalConnection().isWrapperFor(iface);
    }

    /**
     * The method may only throw SQLClientInfoException, so the guard is inlined and a detached
     * handle gets one with no message.
     */
    public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
        if (pcon == null)
            throw new java.sql.SQLClientInfoException();
        try {
            pcon.getPhysicalConnection().setClientInfo(name, value);
        } catch (java.sql.SQLClientInfoException e) {
            // Rethrown as is so an existing client-info failure, with its failed properties, is
            // not wrapped twice.
            throw e;
        } catch (SQLException e) {
            // Other SQLExceptions are converted, keeping message and cause but with a null
            // failed-properties map.
            throw new java.sql.SQLClientInfoException(e.getMessage(), null, e);
        }
    }

    /**
     * Same conversion as the single-property form, applied to a whole Properties set.
     */
    public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
        if (pcon == null)
            throw new java.sql.SQLClientInfoException();
        try {
            pcon.getPhysicalConnection().setClientInfo(properties);
        } catch (java.sql.SQLClientInfoException e) {
            throw e;
        } catch (SQLException e) {
            throw new java.sql.SQLClientInfoException(e.getMessage(), null, e);
        }
    }

    /**
     * Not declared to throw, so on a detached handle the registration is silently dropped.
     */
    public void addStatementEventListener(javax.sql.StatementEventListener listener) {
        if (pcon != null)
            pcon.addStatementEventListener(listener);
    }

    public void removeStatementEventListener(javax.sql.StatementEventListener listener) {
        if (pcon != null)
            pcon.removeStatementEventListener(listener);
    }

    //------------------ XAConnection Methods ---------------

    public XAResource getXAResource()
	throws SQLException
    {
	// The returned resource comes from pcon; JRunDataSource casts it to ConnectionXAResource to
	// enlist it with the transaction manager.
	assertConnectionExists();
	return pcon.getXAResource();
    }

    /**
     * Connection listeners are stored on pcon, so they hear pcon's events, including the one
     * close() triggers; a detached handle ignores the call.
     */
    public void addConnectionEventListener(ConnectionEventListener listener) {
    	if (pcon != null)
    		pcon.addConnectionEventListener (listener);
    }
    
    public void removeConnectionEventListener(ConnectionEventListener listener) {
    	if (pcon != null)
    		pcon.removeConnectionEventListener (listener);
    }
    
    /**
     * Returns whatever pcon.getConnection() provides, not this handle.
     */
    public Connection getConnection() throws SQLException
    {
    	assertConnectionExists();
    	return pcon.getConnection();
    }
    
    public String toString(){
       	// String concatenation prints "null" after clearConnection, which shows a detached handle
       	// in logs.
       	return "JRunConnectionHandle-" + pcon;
    }
}
