/*
 * Passes the output-parameter reads and the name-based parameter calls of a stored-procedure
 * statement straight to the driver statement it wraps. Construction and the inherited
 * prepared-statement behaviour come from JRunPreparedStatement. The driver statement is given once
 * to the constructor, which hands it to the superclass and also keeps it here under its callable
 * type. Output parameters must be registered before the statement runs and read after it. No
 * checks are added here, and each SQLException from the driver reaches the caller as the driver
 * threw it.
 */
package jrun.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import solberel.pool.ObjectPool;

/**
 * Wraps a driver CallableStatement: the prepared-statement part as JRunPreparedStatement does,
 * the output parameters straight to the driver.
 */
public class JRunCallableStatement extends JRunPreparedStatement implements CallableStatement {
	/**
	 * The same driver object handed to the superclass, kept with its callable type so the
	 * output-parameter and named-parameter calls below can reach it without a cast.
	 */
	private CallableStatement statement;

	/**
	 * rawSQL and the pool go only to the superclass. The one driver statement serves both the
	 * inherited calls and the ones below, so their settings and results are shared.
	 */
	public JRunCallableStatement(JRunConnection jcon, CallableStatement s, String rawSQL,
			ObjectPool p) {
		super(jcon, s, rawSQL, p);
		statement = s;
	}

	/**
	 * The type code is one of java.sql.Types. A parameter read back with a getter below must first
	 * be registered here, before the statement is executed.
	 */
	public void registerOutParameter(int parameterIndex, int x) throws SQLException {
		statement.registerOutParameter(parameterIndex, x);
	}

	/**
	 * For DECIMAL and NUMERIC outputs, the scale gives the number of digits kept right of the
	 * point.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		statement.registerOutParameter(parameterIndex, sqlType, scale);
	}

	/**
	 * Answers for the last output parameter read through any getter of this object, since they all
	 * read the one driver statement. Call it right after that getter.
	 */
	public boolean wasNull() throws SQLException {
		return statement.wasNull();
	}

	/**
	 * Parameter indexes count from 1, in the order the placeholders appear in the call's SQL text.
	 */
	public String getString(int parameterIndex) throws SQLException {
		return statement.getString(parameterIndex);
	}

	/**
	 * Primitive getters give false or 0 for a SQL NULL output, so wasNull is the only way to tell
	 * NULL from a real false or zero.
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException {
		return statement.getBoolean(parameterIndex);
	}

	public byte getByte(int parameterIndex) throws SQLException {
		return statement.getByte(parameterIndex);
	}

	public short getShort(int parameterIndex) throws SQLException {
		return statement.getShort(parameterIndex);
	}

	public int getInt(int parameterIndex) throws SQLException {
		return statement.getInt(parameterIndex);
	}

	public long getLong(int parameterIndex) throws SQLException {
		return statement.getLong(parameterIndex);
	}

	public float getFloat(int parameterIndex) throws SQLException {
		return statement.getFloat(parameterIndex);
	}

	public double getDouble(int parameterIndex) throws SQLException {
		return statement.getDouble(parameterIndex);
	}

	/**
	 * This older form takes an explicit scale. The one-argument getBigDecimal further down keeps
	 * the scale the driver returns.
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int x) throws SQLException {
		return statement.getBigDecimal(parameterIndex, x);
	}

	public byte[] getBytes(int parameterIndex) throws SQLException {
		return statement.getBytes(parameterIndex);
	}

	/**
	 * Without a Calendar the driver builds the value in the JVM's default time zone. The Calendar
	 * overloads below let the caller choose another zone.
	 */
	public Date getDate(int parameterIndex) throws SQLException {
		return statement.getDate(parameterIndex);
	}

	public Time getTime(int parameterIndex) throws SQLException {
		return statement.getTime(parameterIndex);
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return statement.getTimestamp(parameterIndex);
	}

	/**
	 * The class of the result is the driver's Java mapping for the parameter's SQL type, so it can
	 * differ from one driver to another.
	 */
	public Object getObject(int parameterIndex) throws SQLException {
		return statement.getObject(parameterIndex);
	}

	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return statement.getBigDecimal(parameterIndex);
	}

	/**
	 * The map names the Java classes to build for user-defined SQL types.
	 */
	public Object getObject(int parameterIndex, Map x) throws SQLException {
		return statement.getObject(parameterIndex, x);
	}

	public Ref getRef(int parameterIndex) throws SQLException {
		return statement.getRef(parameterIndex);
	}

	public Blob getBlob(int parameterIndex) throws SQLException {
		return statement.getBlob(parameterIndex);
	}

	public Clob getClob(int parameterIndex) throws SQLException {
		return statement.getClob(parameterIndex);
	}

	public Array getArray(int parameterIndex) throws SQLException {
		return statement.getArray(parameterIndex);
	}

	public Date getDate(int parameterIndex, Calendar x) throws SQLException {
		return statement.getDate(parameterIndex, x);
	}

	public Time getTime(int parameterIndex, Calendar x) throws SQLException {
		return statement.getTime(parameterIndex, x);
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar x) throws SQLException {
		return statement.getTimestamp(parameterIndex, x);
	}

	/**
	 * This form names a user-defined or REF output type by its SQL type name.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		statement.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	/**
	 * The name-based calls from here on address parameters by the names declared in the procedure,
	 * not by placeholder position.
	 */
	public void registerOutParameter(String parameterName, int x) throws SQLException {
		statement.registerOutParameter(parameterName, x);
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		statement.registerOutParameter(parameterName, sqlType, scale);
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		statement.registerOutParameter(parameterName, sqlType, typeName);
	}

	public URL getURL(int parameterIndex) throws SQLException {
		return statement.getURL(parameterIndex);
	}

	/**
	 * These name-based setters do not pass through JRunPreparedStatement; they reach the driver
	 * directly, so whatever the superclass does for its own setters does not happen for them.
	 */
	public void setURL(String parameterName, URL x) throws SQLException {
		statement.setURL(parameterName, x);
	}

	/**
	 * The type code tells the driver which SQL type the NULL has.
	 */
	public void setNull(String parameterName, int x) throws SQLException {
		statement.setNull(parameterName, x);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		statement.setBoolean(parameterName, x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		statement.setByte(parameterName, x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		statement.setShort(parameterName, x);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		statement.setInt(parameterName, x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		statement.setLong(parameterName, x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		statement.setFloat(parameterName, x);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		statement.setDouble(parameterName, x);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		statement.setBigDecimal(parameterName, x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		statement.setString(parameterName, x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		statement.setBytes(parameterName, x);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		statement.setDate(parameterName, x);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		statement.setTime(parameterName, x);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		statement.setTimestamp(parameterName, x);
	}

	/**
	 * The int length is how many bytes the driver reads from the stream. Long-length and no-length
	 * forms appear further down.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		statement.setAsciiStream(parameterName, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		statement.setBinaryStream(parameterName, x, length);
	}

	/**
	 * scale counts the digits after the point for DECIMAL and NUMERIC targets, and is the length
	 * for stream or reader values.
	 */
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		statement.setObject(parameterName, x, targetSqlType, scale);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		statement.setObject(parameterName, x, targetSqlType);
	}

	public void setObject(String parameterName, Object x) throws SQLException {
		statement.setObject(parameterName, x);
	}

	public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
		statement.setCharacterStream(parameterName, x, length);
	}

	/**
	 * The Calendar supplies the time zone the driver uses to build the stored value.
	 */
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		statement.setDate(parameterName, x, cal);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		statement.setTime(parameterName, x, cal);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		statement.setTimestamp(parameterName, x, cal);
	}

	/**
	 * typeName names the user-defined or REF type when sqlType is one of those.
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		statement.setNull(parameterName, sqlType, typeName);
	}

	public String getString(String parameterName) throws SQLException {
		return statement.getString(parameterName);
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		return statement.getBoolean(parameterName);
	}

	public byte getByte(String parameterName) throws SQLException {
		return statement.getByte(parameterName);
	}

	public short getShort(String parameterName) throws SQLException {
		return statement.getShort(parameterName);
	}

	public int getInt(String parameterName) throws SQLException {
		return statement.getInt(parameterName);
	}

	public long getLong(String parameterName) throws SQLException {
		return statement.getLong(parameterName);
	}

	public float getFloat(String parameterName) throws SQLException {
		return statement.getFloat(parameterName);
	}

	public double getDouble(String parameterName) throws SQLException {
		return statement.getDouble(parameterName);
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		return statement.getBytes(parameterName);
	}

	public Date getDate(String parameterName) throws SQLException {
		return statement.getDate(parameterName);
	}

	public Time getTime(String parameterName) throws SQLException {
		return statement.getTime(parameterName);
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return statement.getTimestamp(parameterName);
	}

	public Object getObject(String parameterName) throws SQLException {
		return statement.getObject(parameterName);
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return statement.getBigDecimal(parameterName);
	}

	public Object getObject(String parameterName, Map x) throws SQLException {
		return statement.getObject(parameterName, x);
	}

	public Ref getRef(String parameterName) throws SQLException {
		return statement.getRef(parameterName);
	}

	public Blob getBlob(String parameterName) throws SQLException {
		return statement.getBlob(parameterName);
	}

	public Clob getClob(String parameterName) throws SQLException {
		return statement.getClob(parameterName);
	}

	public Array getArray(String parameterName) throws SQLException {
		return statement.getArray(parameterName);
	}

	public Date getDate(String parameterName, Calendar x) throws SQLException {
		return statement.getDate(parameterName, x);
	}

	public Time getTime(String parameterName, Calendar x) throws SQLException {
		return statement.getTime(parameterName, x);
	}

	public Timestamp getTimestamp(String parameterName, Calendar x) throws SQLException {
		return statement.getTimestamp(parameterName, x);
	}

	public URL getURL(String parameterName) throws SQLException {
		return statement.getURL(parameterName);
	}

	/**
	 * RowId, NString, NClob and SQLXML calls are JDBC 4.0 methods and need a driver that
	 * implements them.
	 */
	public RowId getRowId(int parameterIndex) throws SQLException {
		return statement.getRowId(parameterIndex);
	}

	public RowId getRowId(String parameterName) throws SQLException {
		return statement.getRowId(parameterName);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		statement.setRowId(parameterName, x);
	}

	public void setNString(String parameterName, String x) throws SQLException {
		statement.setNString(parameterName, x);
	}

	/**
	 * The N forms carry national character data; length counts characters read from the reader.
	 */
	public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		statement.setNCharacterStream(parameterName, x, length);
	}

	public void setNClob(String parameterName, NClob x) throws SQLException {
		statement.setNClob(parameterName, x);
	}

	public void setClob(String parameterName, Reader x, long length) throws SQLException {
		statement.setClob(parameterName, x, length);
	}

	public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
		statement.setBlob(parameterName, x, length);
	}

	public void setNClob(String parameterName, Reader x, long length) throws SQLException {
		statement.setNClob(parameterName, x, length);
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		return statement.getNClob(parameterIndex);
	}

	public NClob getNClob(String parameterName) throws SQLException {
		return statement.getNClob(parameterName);
	}

	public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
		statement.setSQLXML(parameterName, x);
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return statement.getSQLXML(parameterIndex);
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return statement.getSQLXML(parameterName);
	}

	public String getNString(int parameterIndex) throws SQLException {
		return statement.getNString(parameterIndex);
	}

	public String getNString(String parameterName) throws SQLException {
		return statement.getNString(parameterName);
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return statement.getNCharacterStream(parameterIndex);
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return statement.getNCharacterStream(parameterName);
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return statement.getCharacterStream(parameterIndex);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		return statement.getCharacterStream(parameterName);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		statement.setBlob(parameterName, x);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		statement.setClob(parameterName, x);
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		statement.setAsciiStream(parameterName, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		statement.setBinaryStream(parameterName, x, length);
	}

	public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		statement.setCharacterStream(parameterName, x, length);
	}

	/**
	 * Stream setters without a length leave the driver to read the stream to its end.
	 */
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		statement.setAsciiStream(parameterName, x);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		statement.setBinaryStream(parameterName, x);
	}

	public void setCharacterStream(String parameterName, Reader x) throws SQLException {
		statement.setCharacterStream(parameterName, x);
	}

	public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
		statement.setNCharacterStream(parameterName, x);
	}

	public void setClob(String parameterName, Reader x) throws SQLException {
		statement.setClob(parameterName, x);
	}

	public void setBlob(String parameterName, InputStream x) throws SQLException {
		statement.setBlob(parameterName, x);
	}

	public void setNClob(String parameterName, Reader x) throws SQLException {
		statement.setNClob(parameterName, x);
	}

	/**
	 * Asks the driver to convert the value to the given class. The raw Class parameter makes the
	 * result Object, so callers cast it.
	 */
	public Object getObject(int parameterIndex, Class x) throws SQLException {
		return statement.getObject(parameterIndex, x);
	}

	public Object getObject(String parameterName, Class x) throws SQLException {
		return statement.getObject(parameterName, x);
	}
}
