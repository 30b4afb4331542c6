/*
 * Wraps a driver Statement handed out by a JRunConnection from a JDBCPool, timing executions into
 * the pool's Metrics and tracking every result set it returns. Queries may be answered from the
 * pool's SQLCache. Otherwise the driver result is either returned natively or copied in full into
 * a JRunResultSet by createJRunResultSet, which closes the driver ResultSet at once. Returned
 * result sets are kept as keys of a weak map so that clean() and close() can close those still
 * reachable, and most other calls are forwarded to the driver unchanged.
 */
package jrun.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import jrun.sql.pool.JDBCPool;
import jrun.sql.pool.SQLCache;

import solberel.metrics.Metrics;
import solberel.pool.ObjectPool;
import solberel.pool.PooledObject;

public class JRunStatement implements Statement, PooledObject {
	protected Statement statement;
	protected String sqlString;
	/**
	 * Used as a weak set of returned result sets, since every put stores a null value; an entry
	 * drops out once nothing else references its result set, so clean() closes only live ones.
	 */
	protected WeakHashMap openres;
	protected JDBCPool mypool;
	protected JRunConnection jrunCon;

	protected Metrics metrics;
	protected boolean closed = false;

	/**
	 * Defaults match JDBC's forward-only, read-only. These values are only passed to JRunResultSet
	 * objects and reported by the getters; they are never applied to the driver statement.
	 */
	protected int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
	protected int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;

	public JRunStatement(JRunConnection jcon, Statement s, ObjectPool p) {
		jrunCon = jcon;
		statement = s;

		// p must be a JDBCPool or the cast throws ClassCastException; metrics may be null, which
		// logMetrics checks.
		mypool = (JDBCPool) p;
		metrics = mypool.getMetrics();

		openres = new WeakHashMap();
	}

	public JRunStatement(JRunConnection jcon, Statement s, String rawSQL,
			ObjectPool p) {
		this(jcon, s, p);
		sqlString = rawSQL;
	}

	public Statement getNativeStatement() {
		return statement;
	}
	public void setResultSetType(int i) {
		resultSetType = i;

	}

	public void setResultSetConcurrency(int i) {
		resultSetConcurrency = i;
	}

	/**
	 * Closes only the driver statement and ignores errors; tracked result sets and the
	 * connection's open-statement list are left untouched.
	 */
	public void closeAllResources() {

		try {
			statement.close();
		}
		// errors on close are ignored
		catch (SQLException sqle) {
		}
	}

	/**
	 * Closes all open result sets of this statement.
	 */
	public boolean clean() {
		// Returns true on every path, so the result carries no failure information; if
		// JDBCPool.closeResultSet throws, the loop stops and later result sets are skipped.
		ArrayList openResultSets = new ArrayList();
		try {

			if (openres.size() > 0) {
				// copy the keys first, closing may remove entries from openres
				openResultSets.addAll(openres.keySet());
				Iterator iter = openResultSets.iterator();
				while (iter.hasNext())
					JDBCPool.closeResultSet((ResultSet) iter.next());
			}
			return true;
		}
		// errors while closing are ignored
		catch (Exception e) {
			return true;
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * Drops rs from tracking so clean() will not close it; a result set that is not tracked is
	 * ignored.
	 */
	public void removeOpenResultSet(ResultSet rs) {
		if (openres.containsKey(rs)) {

			openres.remove(rs);

		}
	}

	public ObjectPool getPool() {
		return mypool;
	}

	/**
	 * Returns the connection that created this statement.
	 */
	public Connection getConnection() throws SQLException {
		return jrunCon.handle;
	}

	public String getSQL() {
		return sqlString;
	}

	/**
	 * Adds the elapsed milliseconds, cast to int, to both duration metrics and 1 to both count
	 * metrics; for example, begin 1000 and end 1250 add 250 to each duration.
	 */
	protected void logMetrics(long begin, long end) {
		if (metrics != null) {
			metrics.updateMetric(mypool.getQueryDuration(), (int) (end - begin));
			metrics.updateMetric(mypool.getTotalQueryDuration(),
					(int) (end - begin));
			metrics.updateMetric(mypool.getQueryCount(), 1);
			metrics.updateMetric(mypool.getTotalQueryCount(), 1);
		}
	}

	/**
	 * the sql statement passed by user is passed onto the db through
	 * statement.executequery method, and the resultset returned from native jdbc
	 * driver is stored in JRunResultSet. JRunResultSet will be returned to user.
	 *
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		long begin = System.currentTimeMillis();

		// Kept so that getSQL(), getResultSet() and fabricated table names use the last SQL run.
		sqlString = sql;

		ArrayList rowlist = new ArrayList();
		ResultSet r = null;

		// On a cache hit the driver is not touched: this statement's scroll type and concurrency
		// are applied to the cached JRunResultSet before it is returned, and any exception from
		// the cache counts as a miss.
		if (mypool.usingCache()) {

			JRunResultSet results = null;
			SQLCache jc = mypool.getCache();
			try {
				results = (JRunResultSet) jc.getResult(sql);
			} catch (Exception cee) {
			}
			if (results != null) {
				results.setScrollableType(resultSetType);
				results.setConcurrencyType(resultSetConcurrency);
				openres.put(results, null);
				logMetrics(begin, System.currentTimeMillis());
				return results;
			}
		}
		r = statement.executeQuery(sql);
		// if using native results, just return the native rs
		if (mypool.isUsingNativeResults()) {
			openres.put(r, null);
			logMetrics(begin, System.currentTimeMillis());
			return r;
		}

		JRunResultSet finalRes = createJRunResultSet(r, sql, rowlist);
		openres.put(finalRes, null);
		// Only non-empty results are cached, so a query that returns no rows reaches the driver
		// every time; native results never get here.
		if (mypool.usingCache() && (rowlist.size() > 0)) {
			SQLCache jc = mypool.getCache();
			jc.cacheResult(sql, finalRes);
		}
		logMetrics(begin, System.currentTimeMillis());
		return finalRes;
	}

	/**
	 * Copies all rows of the native result set into rowlist, closes the
	 * native result set and wraps the rows in a JRunResultSet.
	 */
	protected JRunResultSet createJRunResultSet(ResultSet r, String sql,
			ArrayList rowlist) throws SQLException {
		ArrayList row;
		String tableName;
		// Metadata is copied before the rows are read because the driver ResultSet is closed in
		// the finally block, and the JRunResultSet keeps the copy.
		ResultSetMetaData rmeta = JRunResultSetMetaData.getCopy(r
				.getMetaData());
		try {
			int cols = rmeta.getColumnCount();
			while (r.next()) {
				row = new ArrayList();
				for (int i = 1; i <= cols; i++) {
					tableName = null;
					try {
						tableName = rmeta.getTableName(i);
						// A blank or failing table name from the driver is replaced by one guessed
						// from the SQL text.
						if (tableName.trim().length() == 0)
							tableName = null;
					} catch (Exception e) {
						tableName = null;
					}

					if (tableName == null)
						tableName = fabricateTableName(sql, i);

					Result data = new Result(tableName, rmeta
							.getColumnLabel(i), r.getObject(i), rmeta
							.getColumnType(i));
					row.add(data);
				}
				rowlist.add(row);
			}
		} catch (Exception e) {
			// Any failure, including one from getObject, is rethrown as an SQLException carrying
			// only the message, without the original as cause.
			throw new SQLException(e.getMessage());
		}
		// close the native results. we have the info that we need
		finally {
			if (null != r) {
				try {
					r.close();
				} catch (Exception ee) {
				}
			}
		}
		// rowlist belongs to the caller, so its size afterwards tells executeQuery(String) how
		// many rows were read and whether to cache.
		JRunResultSet finalRes = new JRunResultSet(this, rowlist, rmeta,
				resultSetType, resultSetConcurrency);
		return finalRes;

	}

	/**
	 * Guesses the table for column index from the lowercased FROM clause, cut at WHERE. For
	 * "SELECT a, b FROM t1, t2 WHERE x=1" the clause becomes "t1, t2", and index 2 skips "t1" and
	 * returns "t2". With index 1 nothing is skipped, but the outer loop keeps reading until tokens
	 * run out, so "t2" is returned. Without a comma the whole clause is returned. Any exception,
	 * such as no "from" in the text or an index past the last token, yields null.
	 */
	public String fabricateTableName(String sql, int index) {
		String tableName = null;
		try {
			sql = sql.trim().toLowerCase();
			String fromPart = sql.substring(sql.indexOf("from"));
			if (fromPart.indexOf("where") != -1) {
				fromPart = fromPart.substring(0, fromPart.indexOf("where"));
			}
			fromPart = fromPart.substring(4).trim();

			if (fromPart.indexOf(",") != -1) {
				StringTokenizer stt = new StringTokenizer(fromPart, ",");
				int count = 1;
				while (stt.hasMoreTokens()) {
					while (count < index) {
						stt.nextToken();
						count++;
					}
					tableName = stt.nextToken().trim();
				}

			} else {
				tableName = fromPart;
			}
		} catch (Exception e) {
		}
		return tableName;
	}

	public int executeUpdate(String sql) throws SQLException {
		long begin = System.currentTimeMillis();
		// Stored unchanged here, whereas execute(String) stores the lowercased text.
		sqlString = sql;
		int result = statement.executeUpdate(sql);
		logMetrics(begin, System.currentTimeMillis());
		return result;

	}

	/**
	 * Closes tracked result sets before the driver statement, then removes this wrapper from the
	 * connection's open list; if the driver close throws, closed stays false.
	 */
	public void close() throws SQLException {
		clean();
		statement.close();
		jrunCon.removeOpenStatement(this);
		closed = true;
	}

	// Methods which are routed directly to the driver:
	public int getMaxFieldSize() throws SQLException {
		return statement.getMaxFieldSize();
	}

	public void setMaxFieldSize(int max) throws SQLException {
		statement.setMaxFieldSize(max);
	}

	public int getMaxRows() throws SQLException {
		return statement.getMaxRows();
	}

	public void setMaxRows(int max) throws SQLException {
		statement.setMaxRows(max);
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		statement.setEscapeProcessing(enable);
	}

	public int getQueryTimeout() throws SQLException {
		return statement.getQueryTimeout();
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		statement.setQueryTimeout(seconds);
	}

	public void cancel() throws SQLException {
		statement.cancel();
	}

	public SQLWarning getWarnings() throws SQLException {
		return statement.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		statement.clearWarnings();
	}

	public void setCursorName(String name) throws SQLException {
		statement.setCursorName(name);
	}

	public boolean execute(String sql) throws SQLException {
		long begin = System.currentTimeMillis();
		// The lowercased text is what getSQL() and a later getResultSet() see, while the driver
		// still receives sql exactly as passed.
		sqlString = sql.toLowerCase();
		boolean resultSetReturned = statement.execute(sql);
		logMetrics(begin, System.currentTimeMillis());
		return resultSetReturned;
	}

	private boolean isExecuteQuery(String sql) {

		if ((sql.indexOf("create") == -1) && (sql.indexOf("delete") == -1)
				&& (sql.indexOf("drop") != -1) && (sql.indexOf("alter") == -1)) {
			return true;

		}
		return false;

	}

	/**
	 * this routine returns JRunResultSet to user. JRunResultSet contains all the
	 * data which is present in native ResultSet. native ResultSet is closed.
	 */

	public ResultSet getResultSet() throws SQLException {
		// Wraps the current driver result as executeQuery does, but without caching; the result is
		// null when the driver reports an update count or no more results.
		ResultSet rs = statement.getResultSet();
		if (rs != null) {
			if (!mypool.isUsingNativeResults()) {
				rs = createJRunResultSet(rs, sqlString, new ArrayList());
			}
			openres.put(rs, null);
		}
		return rs;
	}

	public int getUpdateCount() throws SQLException {
		return statement.getUpdateCount();
	}

	public boolean getMoreResults() throws SQLException {
		return statement.getMoreResults();
	}

	public void setFetchDirection(int direction) throws SQLException {
		statement.setFetchDirection(direction);
	}

	public int getFetchDirection() throws SQLException {
		return statement.getFetchDirection();
	}

	public void setFetchSize(int rows) throws SQLException {
		statement.setFetchSize(rows);
	}

	public int getFetchSize() throws SQLException {
		return statement.getFetchSize();
	}

	public int getResultSetConcurrency() throws SQLException {
		return resultSetConcurrency;
	}

	public int getResultSetType() throws SQLException {
		return resultSetType;
	}

	public void addBatch(String sql) throws SQLException {
		statement.addBatch(sql);
	}

	public void clearBatch() throws SQLException {
		statement.clearBatch();
	}

	public int[] executeBatch() throws SQLException {
		return statement.executeBatch();
	}

	/**
	 * *************** JDBC 3
	 */
	public int getResultSetHoldability() throws SQLException {
		return statement.getResultSetHoldability();
	}

	public boolean getMoreResults(int current) throws SQLException {
		return statement.getMoreResults(current);
	}

	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		return statement.executeUpdate(sql, autoGeneratedKeys);
	}

	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		return statement.execute(sql, autoGeneratedKeys);
	}

	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		return statement.executeUpdate(sql, columnIndexes);
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return statement.execute(sql, columnIndexes);
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		return statement.getGeneratedKeys();
	}

	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		return statement.executeUpdate(sql, columnNames);
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return statement.execute(sql, columnNames);
	}

	/**
	 * *************** JDBC 4
	 */
	public boolean isClosed() throws SQLException {
		// Reflects only this wrapper's close(); closeAllResources() does not set it.
		return closed;
	}

	public void setPoolable(boolean poolable) throws SQLException {
		statement.setPoolable(poolable);
	}

	public boolean isPoolable() throws SQLException {
		return statement.isPoolable();
	}

	public void closeOnCompletion() throws SQLException {
		statement.closeOnCompletion();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return statement.isCloseOnCompletion();
	}

	public Object unwrap(Class iface) throws SQLException {
		// Returns this wrapper when it already implements iface; otherwise the driver statement
		// answers.
		return iface.isInstance(this) ? this : statement.unwrap(iface);
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this) || statement.isWrapperFor(iface);
	}

	public String toString() {
		return "JRunStatement-[UnderlyingStatement:" + statement.toString()
				+ "]";
	}
}
