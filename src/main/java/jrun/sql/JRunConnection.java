/*
 * Wraps one physical JDBC connection from a JDBCPool and serves as both the pool's pooled object
 * and the XAConnection handed to callers. Each statement it creates is wrapped in a JRun statement
 * type, tracked in a weak open-statement map, and preceded by touch() so the pool sees the
 * connection in use. Most delegated calls that fail with SQLException first send an error event to
 * the registered ConnectionEventListeners, then rethrow. Prepared and callable statements are
 * reused from a per-connection map keyed by SQL text, which returnPooledStatement fills. clean()
 * resets session state unless a transaction manager still owns the connection, and suspend/resume
 * swap the physical connection per Xid.
 */
package jrun.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jrun.sql.pool.JDBCPool;

import solberel.pool.ObjectPool;
import solberel.pool.PooledObject;
import solberel.util.RB;

public class JRunConnection implements PooledObject, XAConnection {
    /**
     * Cast to JDBCPool in the constructor, so any other ObjectPool fails there with
     * ClassCastException. Its settings (isolation level, statement pooling, native results) steer
     * several methods below.
     */
    private JDBCPool mypool = null;
    /**
     * The physical connection that every delegating method uses; suspend swaps in a nested
     * connection and resume puts the saved one back.
     */
    private Connection con = null;
    /**
     * Set by getConnection to the most recent handle; clean clears it and sets it to null.
     */
    JRunConnectionHandle handle = null;
    /**
     * Created lazily by getXAResource. While it reports active, commit, rollback and
     * setAutoCommit(true) are refused, and clean treats the connection as transaction-manager
     * controlled.
     */
    private ConnectionXAResource xaResource = null;

    /**
     * Keys are the wrapped statements and values are always null. Because it is a WeakHashMap, an
     * entry can disappear once nothing else holds the statement strongly.
     */
    private WeakHashMap openstatements = null;
    /**
     * Created on the first addConnectionEventListener call.
     */
    private ArrayList listeners = null;

    // Read-only state of the physical connection when it was wrapped; restored on clean()
    private boolean readOnly  = false;
    /**
     * Only written through setConnectionError and read through isConnectionError; nothing in this
     * class acts on it.
     */
    private boolean connectionError = false;
    /**
     * When true, clean leaves the physical connection untouched and returns false. clean can set
     * it but never clears it, so only setTmControlled(false) turns it off again.
     */
    private boolean tmControlled = false;

    /**
     * Stack of handles obtained from the pool by suspend; resume pops the newest.
     */
    private ArrayList nested;
    /**
     * Maps each suspended Xid to the physical connection that was current when that branch was
     * suspended.
     */
    private HashMap suspended;

    /**
     * Stored for callers only; no method here reads these credentials.
     */
    private String username;
    private String password;
    
    /**
     * Maps SQL text to one native statement that can be reused. It is wrapped as a synchronized
     * map, so each single put, remove or clear is atomic.
     */
    private Map preparedStatementMap;

    /**
     * Records whether the physical connection starts read-only, so that clean can restore that
     * state.
     */
    public JRunConnection(Connection con, ObjectPool pool) {
        this.con = con;
        mypool = (JDBCPool)pool;
        openstatements = new WeakHashMap();

        preparedStatementMap = Collections.synchronizedMap(new HashMap());

        // If the driver cannot report read-only state, the exception is ignored and readOnly stays
        // false.
        try{
            if(con.isReadOnly())
                readOnly = true;
        }
        catch(SQLException sqle) {}
    }

    /**
     * Parks the current physical connection under xid and makes a freshly requested pool
     * connection current, so later work runs outside that branch. Repeated calls nest: each adds
     * one handle to nested. The collections are created on the first suspend.
     */
    final synchronized void suspend(Xid xid) throws Exception {
        if (suspended == null) {
            suspended = new HashMap();
        }

        if (nested == null) {
            nested = new ArrayList();
        }

        // Saving must happen before con is overwritten two lines below. If requestConnection then
        // throws, xid is already recorded but con is unchanged.
        suspended.put(xid, con);

        JRunConnectionHandle jrunConnectionHandle = (JRunConnectionHandle)mypool.requestConnection();

        con = jrunConnectionHandle.getPhysicalConnection();

        nested.add(jrunConnectionHandle);
    }

    /**
     * Closes the most recently nested handle and restores the connection saved for xid. The pop
     * ignores xid, so resumes must come in the reverse order of suspends. A failed close,
     * including an empty stack, is only logged. suspend must have run first, since it is what
     * creates suspended.
     */
    final synchronized void resume(Xid xid) throws Exception {
        try {
            ((Connection)nested.remove(nested.size() - 1)).close();
        } catch (Exception e) {
            if (mypool.getLogger().isErrorEnabled()) {
                mypool.getLogger().logError(RB.getString(this, "JRunConnection.resumeCloseError"), e);
            }
        }

        // The entry for xid is read, not removed, so hasSuspended(xid) stays true after this call.
        con = (Connection)suspended.get(xid);
    }

    /**
     * Before any suspend the map is null; containsKey then throws, which is caught and returned as
     * false.
     */
    final boolean hasSuspended(Xid xid) {
        try{
            return suspended.containsKey(xid);
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * Validity is decided entirely by the pool.
     */
    public boolean isValid() {
        return mypool.validateJRunConnection(this);
    }

    public boolean isTmControlled() {
        return tmControlled;
    }

    public void setTmControlled(boolean tmControlled) {
        this.tmControlled = tmControlled;
    }

    /**
     * Same as clean(), but the reusable/not-reusable result is discarded.
     */
    public void closeAllResources() {
        clean();
    }

    public void closeAll() {
    }

    /**
     * Stops tracking a statement; an untracked statement is simply ignored.
     */
    public void removeOpenStatement(JRunStatement s) {
        if(openstatements.containsKey(s)){
            openstatements.remove(s);
        }
    }
    
    /**
     * Returns true when the connection was reset and can be reused, and false when a transaction
     * manager owns it. Example: with an active XA resource, tmControlled becomes true, nothing is
     * reset, and the result is false. Each reset step swallows its own failure so the remaining
     * steps still run.
     */
    public boolean clean() {
        if (xaResource != null) {
            if (xaResource.isActive()) {
                tmControlled = true;
            }
        }

        if (!tmControlled) {
            // The handle is cleared and dropped, so the next getConnection starts from a new
            // handle.
            if (handle != null) {
                handle.clearConnection();
                handle = null;
            }
            
            try{
                // This goes through this.setAutoCommit, whose XA refusal cannot trigger here
                // because an active resource already made tmControlled true.
                this.setAutoCommit(true);
            }catch(Exception sqle){}

            try {
                // This goes through this.setTransactionIsolation, which already suppresses
                // failures for levels the database reports as unsupported.
                setTransactionIsolation(mypool.getIsolationLevel());
            } catch (SQLException sqle) {}

            // Restores the read-only state captured in the constructor, undoing any setReadOnly
            // made by the last user.
            try {con.setReadOnly(readOnly);}
            catch(SQLException sqe){}

            // The keys are copied to an array so the loop does not walk the live weak map, whose
            // entries can change while statements are cleaned and closed.
            Object stmts[] = openstatements.keySet().toArray();
            for(int i=0; i<stmts.length; i++) {
                ((JRunStatement)stmts[i]).clean();
                mypool.closeStatement(((JRunStatement)stmts[i]));
            }
        }

        return !tmControlled;
    }

    /**
     * Every statement-creating method calls this first, so the pool learns the connection is in
     * use.
     */
    public void touch() {
        mypool.updateLocked(this);
    }

    public ObjectPool getPool() {
        return mypool;
    }

    /**
     * Creates at most one XA resource per connection and returns the same instance on every later
     * call.
     */
    public XAResource getXAResource() throws SQLException {
        if (xaResource == null) {
            xaResource = new ConnectionXAResource(this);
        }

        return xaResource;
    }

    /**
     * Each call builds a new handle and replaces the field, so clean only clears the latest one.
     */
    public Connection getConnection() throws SQLException {
        handle = new JRunConnectionHandle(this);
        return (Connection)handle;
    }

    public Connection getPhysicalConnection() {
        return this.con;
    }

    /**
     * Backed by an ArrayList, so a listener added twice receives every event twice.
     */
    public void addConnectionEventListener(ConnectionEventListener listener) {
        if (null == listeners) {
            listeners = new ArrayList(1);
        }

        listeners.add(listener);
    }

    /**
     * The swallowed exception also covers removal before any listener was ever added, when
     * listeners is still null.
     */
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        try{
            listeners.remove(listener);
        }catch(Exception e){}
    }

    /**
     * Statements are not pooled for the caller's listeners, so no statement events are sent.
     */
    public void addStatementEventListener(javax.sql.StatementEventListener listener) {
    }

    public void removeStatementEventListener(javax.sql.StatementEventListener listener) {
    }

    /**
     * Notifies listeners in registration order, each with the same event object whose source is
     * this connection.
     */
    public void sendCloseEvent() {
        ConnectionEvent pev = new ConnectionEvent(this);
        ConnectionEventListener l;
        for (int i=0; i<listeners.size(); i++) {
            l = (ConnectionEventListener)listeners.get(i);
            l.connectionClosed(pev);
        }
    }

    /**
     * The event carries the failing SQLException. Callers invoke this before rethrowing, so
     * listeners hear of the failure before the caller does.
     */
    private void sendErrorEvent(SQLException sqle) {
        ConnectionEvent pev = new ConnectionEvent(this, sqle);
        ConnectionEventListener l;
        for (int i=0; i<listeners.size(); i++) {
            l = (ConnectionEventListener)listeners.get(i);
            l.connectionErrorOccurred(pev);
        }
    }

    /**
     * The driver statement is wrapped and tracked, so clean can later clean and close it.
     */
    public Statement createStatement() throws SQLException {
        touch();
        try {
                Statement s = this.con.createStatement();
                JRunStatement sst = new JRunStatement(this, s, mypool);
                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        touch();
        try {
                // remove, not get, so a cached native statement is handed to at most one wrapper
                // at a time. Only when nothing is cached for this exact SQL text is a new one
                // prepared.
                PreparedStatement ps = requestPooledStatement(sql);

                if (ps == null) {
                    ps = con.prepareStatement(sql);
                }

                JRunPreparedStatement sst = new JRunPreparedStatement(this, ps, sql, mypool);
                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        touch();
        try {
                // Uses the same SQL-keyed cache as prepareStatement, so any cached statement for
                // this text is reused.
                CallableStatement s = (CallableStatement)requestPooledStatement(sql);

                if (s == null) {
                    s = con.prepareCall(sql);
                }

                JRunCallableStatement sst = new JRunCallableStatement(this, s, sql, mypool);
                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public String nativeSQL(String sql) throws SQLException {
        try {
            return con.nativeSQL(sql);
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * setAutoCommit(false) always reaches the driver. The refusal for true is thrown directly and
     * sends no error event.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        if (autoCommit) {
            //if set auto-commit and we are in a tx, there is a problem.  Abort
            if (xaResource != null) {
                if (xaResource.isActive()) {
                    throw new SQLException(RB.getString(this, "JRunConnection.autoCommitInvalid"));
                }
            }
        }
        
        try {
            con.setAutoCommit(autoCommit);
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public boolean getAutoCommit() throws SQLException {
        try {
            return con.getAutoCommit();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * While an XA branch is active, completion belongs to the XA resource. This refusal, like the
     * one in rollback, is not reported to listeners; only driver failures are.
     */
    public void commit() throws SQLException {
        if (xaResource != null) {
            if (xaResource.isActive()) {
                throw new SQLException(RB.getString(this, "JRunConnection.cannotCommit"));
            }
        }

        try {
            con.commit();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public void rollback() throws SQLException {
        if (xaResource != null) {
            if (xaResource.isActive()) {
                throw new SQLException(RB.getString(this, "JRunConnection.cannotRollback"));
            }
        }

        try {
            con.rollback();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * Order matters: clean resets state and releases tracked statements, then the statement cache
     * is emptied, then the physical connection closes. close proceeds even when clean returned
     * false. Cached native statements are dropped from the map, not closed one by one.
     */
    public void close() throws SQLException {
        try {
            clean();
            cleanPooledStatements(con);
            con.close();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * A failure is treated as closed: listeners are notified, and true is returned instead of
     * throwing.
     */
    public boolean isClosed() throws SQLException {
        try {
            return con.isClosed();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            return true;
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        try {
            return con.getMetaData();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        try {
            con.setReadOnly(readOnly);
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public boolean isReadOnly() throws SQLException {
        try {
            return con.isReadOnly();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public void setCatalog(String catalog) throws SQLException {
        try {
            con.setCatalog(catalog);
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public String getCatalog() throws SQLException {
        try {
            return con.getCatalog();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * Unlike the other delegates, a failure is rethrown only if the database claims to support the
     * requested level. Otherwise it is silently ignored, and clean relies on this when it applies
     * the pool's isolation level.
     */
    public void setTransactionIsolation(int level) throws SQLException {
        try {
            con.setTransactionIsolation(level);
        } catch (SQLException sqle) {
        	// The failure is only reported when the database claims to support the level
        	DatabaseMetaData dbMeta = con.getMetaData();
        	boolean supportsTxIsolationLevel = false;
        	try {
        		// If this metadata lookup itself throws, supportsTxIsolationLevel keeps whatever
        		// value it had, and the original failure may then be swallowed.
        		supportsTxIsolationLevel = dbMeta.supportsTransactionIsolationLevel(level);
        		String driverName = dbMeta.getDriverName();

        		// For that pool driver talking to DB2 or Informix, a claimed level is treated as
        		// unsupported. Example: driver name "DB2" and supports=true becomes false, so the
        		// failure is ignored and no event is sent.
        		if((mypool.getDriver().equals("macromedia.jdbc.MacromediaDriver")
        				&& ("DB2".equals(driverName) || "Informix".equals(driverName))) && supportsTxIsolationLevel)
        			supportsTxIsolationLevel = false;
        	} catch(SQLException sqe) { }
        	
        	if(supportsTxIsolationLevel) {
        		sendErrorEvent(sqle);
        		throw sqle;
        	}
        }
    }

    public int getTransactionIsolation() throws SQLException {
        try {
            return con.getTransactionIsolation();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        try {
            return con.getWarnings();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public void clearWarnings() throws SQLException {
        try {
            con.clearWarnings();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * Without native results, a plain statement is created, and the requested type and concurrency
     * are recorded on the wrapper only.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        touch();
        try {
                Statement s;

                if (mypool.isUsingNativeResults()) {
                    s = con.createStatement(resultSetType, resultSetConcurrency);
                }else {
                    s = con.createStatement();
                }

                JRunStatement sst = new JRunStatement(this, s, mypool);
                sst.setResultSetType(resultSetType);
                sst.setResultSetConcurrency(resultSetConcurrency);
                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * There are three paths: a cached statement, a native typed prepare, or the plain
     * prepareStatement(sql). A cached statement is reused whatever type it was first prepared
     * with, because the key is the SQL text alone. The plain path already tracks the wrapper;
     * putting the same key again leaves one entry.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        JRunPreparedStatement sst = null;
        touch();
        try {
                PreparedStatement ps = requestPooledStatement(sql);

                if (ps != null) {
                    sst = new JRunPreparedStatement(this, ps, sql, mypool);
                } else if (mypool.isUsingNativeResults()) {
                        PreparedStatement pst = con.prepareStatement(sql, resultSetType, resultSetConcurrency);
                        sst = new JRunPreparedStatement(this, pst, sql, mypool);
                } else {
                    sst = (JRunPreparedStatement)prepareStatement(sql);
                }

                sst.setResultSetType(resultSetType);
                sst.setResultSetConcurrency(resultSetConcurrency);
                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * Mirrors the three-path typed prepareStatement for callable statements, including the reuse
     * of a cached statement regardless of its original type.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        JRunCallableStatement sst = null;
        touch();

        try {
                CallableStatement ps = (CallableStatement)requestPooledStatement(sql);

                if (ps != null) {
                    sst = new JRunCallableStatement(this, ps, sql, mypool);
                } else if (mypool.isUsingNativeResults()) {
                        CallableStatement st = con.prepareCall(sql, resultSetType, resultSetConcurrency);
                        sst = new JRunCallableStatement(this, st, sql, mypool);
                } else {
                    sst = (JRunCallableStatement)prepareCall(sql);
                }

                sst.setResultSetType(resultSetType);
                sst.setResultSetConcurrency(resultSetConcurrency);
                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public Map getTypeMap() throws SQLException {
        try {
            return con.getTypeMap();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public void setTypeMap(Map map) throws SQLException {
        try {
            con.setTypeMap(map);
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public int getHoldability() throws SQLException {
        try {
            return this.con.getHoldability();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public void setHoldability(int holdability) throws SQLException {
         try {
            con.setHoldability(holdability);
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
   }

    public Savepoint setSavepoint() throws SQLException {
        try {
            return this.con.setSavepoint();
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        try {
            con.releaseSavepoint(savepoint);
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        try {
            con.rollback(savepoint);
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * This overload always asks the driver for the typed, holdable statement, whatever
     * isUsingNativeResults says. Holdability is not recorded on the wrapper.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency,
                              int resultSetHoldability) throws SQLException {
        try {
            touch();
                Statement s;

                    s = con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
                JRunStatement sst = new JRunStatement(this, s, mypool);
                sst.setResultSetType(resultSetType);
                sst.setResultSetConcurrency(resultSetConcurrency);
                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }


    /**
     * There is no native-results branch here: an uncached call is always prepared with all three
     * result-set settings.
     */
    public CallableStatement prepareCall(String sql, int resultSetType,
                              int resultSetConcurrency,
                              int resultSetHoldability) throws SQLException {
        try {
            touch();
                CallableStatement ps = (CallableStatement)requestPooledStatement(sql);
                JRunCallableStatement sst;

                if (ps != null) {
                    sst = new JRunCallableStatement(this, ps, sql, mypool);
                } else {
                        CallableStatement st = con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
                        sst = new JRunCallableStatement(this, st, sql, mypool);
                }

                sst.setResultSetType(resultSetType);
                sst.setResultSetConcurrency(resultSetConcurrency);
                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * A cached statement for the same SQL is reused even if it was prepared without the requested
     * key generation.
     */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
        throws SQLException {
        try {
            touch();
                PreparedStatement ps = requestPooledStatement(sql);
                JRunPreparedStatement sst;

                if (ps != null) {
                    sst = new JRunPreparedStatement(this, ps, sql, mypool);
                } else {
                        PreparedStatement pst = con.prepareStatement(sql, autoGeneratedKeys);
                        sst = new JRunPreparedStatement(this, pst, sql, mypool);
                }

                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }


    /**
     * Same cache-then-prepare pattern; type and concurrency are copied onto the wrapper,
     * holdability is not.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType,
                                       int resultSetConcurrency,
                                       int resultSetHoldability)
        throws SQLException {
        try {
            touch();
                PreparedStatement ps = requestPooledStatement(sql);
                JRunPreparedStatement sst;

                if (ps != null) {
                    sst = new JRunPreparedStatement(this, ps, sql, mypool);
                } else {
                        PreparedStatement pst = con.prepareStatement(sql, resultSetType,
                                                                            resultSetConcurrency,
                                                                            resultSetHoldability);
                        sst = new JRunPreparedStatement(this, pst, sql, mypool);
                }

                sst.setResultSetType(resultSetType);
                sst.setResultSetConcurrency(resultSetConcurrency);
                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * A cached statement is reused regardless of the column indexes it was prepared with.
     */
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
        throws SQLException {
        try {
            touch();
                PreparedStatement ps = requestPooledStatement(sql);
                JRunPreparedStatement sst;

                if (ps != null) {
                    sst  = new JRunPreparedStatement(this, ps, sql, mypool);
                } else {
                        PreparedStatement pst = con.prepareStatement(sql, columnIndexes);
                        sst = new JRunPreparedStatement(this, pst, sql, mypool);
                }

                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        try {
            return con.setSavepoint(name);
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    /**
     * A cached statement is reused regardless of the column names it was prepared with.
     */
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
        throws SQLException {
        try {
            touch();
                PreparedStatement ps = requestPooledStatement(sql);
                JRunPreparedStatement sst;

                if (ps != null) {
                    sst = new JRunPreparedStatement(this, ps, sql, mypool);
                } else {
                        PreparedStatement pst = con.prepareStatement(sql, columnNames);
                        sst = new JRunPreparedStatement(this, pst, sql, mypool);
                }

                openstatements.put(sst, null);
                return sst;
        } catch (SQLException sqle) {
            sendErrorEvent(sqle);
            throw sqle;
        }
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isConnectionError() {
        return this.connectionError;
    }

    public void setConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
    }

    /**
     * Produces, for example, "JRunConnection:[Pool:main,Open Statements:2]". The count is the weak
     * map's current size.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(20);
        buf.append("JRunConnection:[Pool:");
        buf.append(mypool.getPoolname());
        
        buf.append(",Open Statements:");
        buf.append(openstatements.size());
        buf.append("]");
        
        return buf.toString();
    }
    
    /**
     * Returns null when nothing is cached for this exact text. Removing the entry keeps one native
     * statement from backing two live wrappers.
     */
    private PreparedStatement requestPooledStatement(String sql) {
        return (PreparedStatement) preparedStatementMap.remove(sql);
    }
    
    /**
     * Keying on SQL means a second returned statement with the same text replaces the first, and
     * the replaced one is closed here.
     */
    public void returnPooledStatement(JRunPreparedStatement ps) {
        // When statement pooling is off, the native statement is closed through the pool instead
        // of being cached.
        if (this.mypool.isUsingPoolStatements()) {
            PreparedStatement old = (PreparedStatement)preparedStatementMap.put(ps.getSQL(), ps.getNativePreparedStatement());
            // The identity check prevents closing the statement just cached. Example: returning
            // the same native statement twice puts it over itself, so old equals it and nothing is
            // closed.
            if (old != null && old != ps.getNativePreparedStatement()) {
                mypool.closeStatement(old);
            }
        } else {
            mypool.closeStatement(ps.getNativePreparedStatement());
        }
    }
    
    /**
     * Does nothing when statement pooling is off. Otherwise it empties the cache, so no earlier
     * native statement is handed out again.
     */
    public void cleanPooledStatements(Connection con) throws SQLException {
        if (!mypool.isUsingPoolStatements()) {
            return;
        }

        preparedStatementMap.clear();
    }
}
