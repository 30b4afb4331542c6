/*
 * Wraps a driver PreparedStatement for a pooled connection. Query and update runs are timed into
 * the pool's metrics. Query results come back either as the driver's own ResultSet or as a
 * JRunResultSet holding a full copy of the rows, depending on the pool's native-results setting.
 * Every returned result set is recorded in the inherited openres map so that close() can close it
 * first. Parameter setters and most other calls go straight to the driver statement, and closing
 * hands this wrapper back to the owning connection's statement pool without closing the driver
 * statement.
 */
package jrun.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import solberel.pool.ObjectPool;

public class JRunPreparedStatement extends JRunStatement implements
		PreparedStatement {
	/**
	 * Same driver object the superclass keeps in its statement field, held with the
	 * PreparedStatement type so the parameterised calls need no cast.
	 */
	private PreparedStatement statement;

	/**
	 * rawSQL becomes sqlString, which executeQuery() later passes to createJRunResultSet to
	 * fabricate table names; p must be a JDBCPool, because the superclass constructor casts it.
	 */
	public JRunPreparedStatement(JRunConnection jcon, PreparedStatement s,
			String rawSQL, ObjectPool p) {
		super(jcon, s, rawSQL, p);
		statement = s;
	}

	public PreparedStatement getNativePreparedStatement() {
		return statement;
	}

	/**
	 * Order matters: open result sets are closed first, then the wrapper goes back to the
	 * connection's statement pool and leaves its open-statement list; the driver statement is not
	 * closed here, and isClosed() reports true afterwards.
	 */
	public void close() throws SQLException {
		clean();
		jrunCon.returnPooledStatement(this);
		jrunCon.removeOpenStatement(this);
		closed = true;
	}

	/**
	 * Unlike executeQuery(String) in the superclass, there is no SQL cache lookup or store here,
	 * so every call runs on the driver.
	 */
	public ResultSet executeQuery() throws SQLException {
		long begin = System.currentTimeMillis();
		ResultSet r = statement.executeQuery();
		// In native-results mode the driver's ResultSet is returned as is and is only tracked for
		// closing.
		if (mypool.isUsingNativeResults()) {
			openres.put(r, null);
			logMetrics(begin, System.currentTimeMillis());
			return r;
		}

		// Otherwise createJRunResultSet copies all rows and closes the driver ResultSet; the
		// rowlist it fills is not used further here.
		ArrayList rowlist = new ArrayList();
		JRunResultSet finalRes = createJRunResultSet(r, sqlString, rowlist);
		openres.put(finalRes, null);
		logMetrics(begin, System.currentTimeMillis());
		return finalRes;
	}

	public int executeUpdate() throws SQLException {
		long begin = System.currentTimeMillis();
		int result = statement.executeUpdate();
		logMetrics(begin, System.currentTimeMillis());
		return result;
	}

	public boolean execute() throws SQLException {
		long begin = System.currentTimeMillis();
		boolean result = statement.execute();
		logMetrics(begin, System.currentTimeMillis());

		return result;
	}

	/**
	 * Batching is allowed only in native-results mode; otherwise an unchecked
	 * UnsupportedOperationException is thrown rather than an SQLException.
	 */
	public void addBatch() throws SQLException {
		if (mypool.isUsingNativeResults()) {
			statement.addBatch();
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public void clearParameters() throws SQLException {
		statement.clearParameters();
	}

	/**
	 * Gets metadata by actually running the query, so parameters must already be bound. The result
	 * set produced is registered in openres by executeQuery() and stays there until clean() or
	 * close(), and the caller receives a copy of its metadata.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		ResultSet r = executeQuery();
		return (JRunResultSetMetaData.getCopy(r.getMetaData()));
	}

	// the rest are routed directly to the driver
	public void setArray(int i, Array x) throws SQLException {
		// Parameter indexes are 1-based as in JDBC; each setter binds the value on the driver
		// statement only, with no check or conversion in this wrapper.
		statement.setArray(i, x);
	}

	public void setAsciiStream(int i, InputStream x, int length)
			throws SQLException {
		statement.setAsciiStream(i, x, length);
	}

	public void setBigDecimal(int i, BigDecimal x) throws SQLException {
		statement.setBigDecimal(i, x);
	}

	public void setBinaryStream(int i, InputStream x, int length)
			throws SQLException {
		statement.setBinaryStream(i, x, length);
	}

	public void setBlob(int i, Blob x) throws SQLException {
		statement.setBlob(i, x);
	}

	public void setBoolean(int i, boolean x) throws SQLException {
		statement.setBoolean(i, x);
	}

	public void setByte(int i, byte b) throws SQLException {
		statement.setByte(i, b);
	}

	public void setBytes(int i, byte[] x) throws SQLException {
		statement.setBytes(i, x);
	}

	public void setCharacterStream(int i, Reader reader, int length)
			throws SQLException {
		statement.setCharacterStream(i, reader, length);
	}

	public void setClob(int i, Clob clob) throws SQLException {
		statement.setClob(i, clob);
	}

	public void setDate(int i, Date d) throws SQLException {
		statement.setDate(i, d);
	}

	public void setDate(int i, Date d, Calendar cal) throws SQLException {
		statement.setDate(i, d, cal);
	}

	public void setDouble(int i, double d) throws SQLException {
		statement.setDouble(i, d);
	}

	public void setFloat(int i, float f) throws SQLException {
		statement.setFloat(i, f);
	}

	public void setInt(int i, int x) throws SQLException {
		statement.setInt(i, x);
	}

	public void setLong(int i, long l) throws SQLException {
		statement.setLong(i, l);
	}

	public void setNull(int i, int sqlType) throws SQLException {
		statement.setNull(i, sqlType);
	}

	public void setNull(int i, int sqlType, String typeName)
			throws SQLException {
		statement.setNull(i, sqlType, typeName);
	}

	public void setObject(int i, Object o) throws SQLException {
		statement.setObject(i, o);
	}

	public void setObject(int i, Object o, int targetType) throws SQLException {
		statement.setObject(i, o, targetType);
	}

	public void setObject(int i, Object o, int targetType, int scale)
			throws SQLException {
		statement.setObject(i, o, targetType, scale);
	}

	public void setRef(int i, Ref ref) throws SQLException {
		statement.setRef(i, ref);
	}

	public void setShort(int i, short s) throws SQLException {
		statement.setShort(i, s);
	}

	public void setString(int i, String s) throws SQLException {
		statement.setString(i, s);
	}

	public void setTime(int i, Time t) throws SQLException {
		statement.setTime(i, t);
	}

	public void setTime(int i, Time t, Calendar cal) throws SQLException {
		statement.setTime(i, t, cal);
	}

	public void setTimestamp(int i, Timestamp t) throws SQLException {
		statement.setTimestamp(i, t);
	}

	public void setTimestamp(int i, Timestamp t, Calendar cal)
			throws SQLException {
		statement.setTimestamp(i, t, cal);
	}

	public void setUnicodeStream(int i, InputStream x, int length)
			throws SQLException {
		statement.setUnicodeStream(i, x, length);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		statement.setURL(parameterIndex, x);
	}

	/**
	 * Returned straight from the driver without copying, unlike getMetaData().
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return statement.getParameterMetaData();
	}

	/**
	 * *************** JDBC 4
	 */
	public void setRowId(int i, RowId x) throws SQLException {
		// The JDBC 4 setters below forward the same way; the long-length and no-length stream
		// variants go to the matching driver overloads.
		statement.setRowId(i, x);
	}

	public void setNString(int i, String value) throws SQLException {
		statement.setNString(i, value);
	}

	public void setNCharacterStream(int i, Reader value, long length) throws SQLException {
		statement.setNCharacterStream(i, value, length);
	}

	public void setNCharacterStream(int i, Reader value) throws SQLException {
		statement.setNCharacterStream(i, value);
	}

	public void setNClob(int i, NClob value) throws SQLException {
		statement.setNClob(i, value);
	}

	public void setNClob(int i, Reader reader, long length) throws SQLException {
		statement.setNClob(i, reader, length);
	}

	public void setNClob(int i, Reader reader) throws SQLException {
		statement.setNClob(i, reader);
	}

	public void setClob(int i, Reader reader, long length) throws SQLException {
		statement.setClob(i, reader, length);
	}

	public void setClob(int i, Reader reader) throws SQLException {
		statement.setClob(i, reader);
	}

	public void setBlob(int i, InputStream x, long length) throws SQLException {
		statement.setBlob(i, x, length);
	}

	public void setBlob(int i, InputStream x) throws SQLException {
		statement.setBlob(i, x);
	}

	public void setSQLXML(int i, SQLXML xmlObject) throws SQLException {
		statement.setSQLXML(i, xmlObject);
	}

	public void setAsciiStream(int i, InputStream x, long length) throws SQLException {
		statement.setAsciiStream(i, x, length);
	}

	public void setAsciiStream(int i, InputStream x) throws SQLException {
		statement.setAsciiStream(i, x);
	}

	public void setBinaryStream(int i, InputStream x, long length) throws SQLException {
		statement.setBinaryStream(i, x, length);
	}

	public void setBinaryStream(int i, InputStream x) throws SQLException {
		statement.setBinaryStream(i, x);
	}

	public void setCharacterStream(int i, Reader reader, long length) throws SQLException {
		statement.setCharacterStream(i, reader, length);
	}

	public void setCharacterStream(int i, Reader reader) throws SQLException {
		statement.setCharacterStream(i, reader);
	}

	/**
	 * Returns the driver's text alone, without the JRunStatement prefix the superclass adds.
	 */
	public String toString() {
		return statement.toString();
	}

}
