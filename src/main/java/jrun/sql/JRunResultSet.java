/*
 * Holds a query's rows in memory as a CachedRowSet so they can be read without the driver's result
 * set. The public constructor takes rows already copied into lists of Result, plus the column
 * metadata. It copies that metadata with each column renamed to its label, inserts the rows one by
 * one after the last, and leaves the cursor before the first row. Most ResultSet calls are then
 * handed to the row set, so cursor moves, getter conversions and updates act on the in-memory
 * copy. getStatement, getType, getConcurrency and getMetaData answer from fields, and close
 * detaches the result set from its statement before closing the row set.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import javax.sql.RowSetMetaData;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * The rows of a query, copied from the driver's result set so that the driver's can be closed
 * at once. The rows live in a disconnected row set, which gives the cursor moves and the
 * conversions of the getters; updates change the copy only.
 */
public class JRunResultSet implements ResultSet {
	/**
	 * The statement that produced the rows. It may be null, which close allows for, and
	 * getStatement returns it as it is.
	 */
	private JRunStatement stmt;
	/**
	 * Holds every row and the cursor. cloneSet gives each copy its own row set.
	 */
	private CachedRowSet rowSet;
	/** The columns as the driver gave them; the row set's are named by their labels. */
	private ResultSetMetaData metaData;
	/**
	 * Reported by getType and set by the constructor or setScrollableType. It is not passed to the
	 * row set, so scrolling behaves the same whatever this says.
	 */
	private int scrollableType;
	/**
	 * Reported by getConcurrency only; the update calls reach the row set whatever value this
	 * holds.
	 */
	private int concurrencyType;

	/**
	 * @param rows one ArrayList of Result a row, one Result a column in column order
	 * @param meta the columns, as JRunResultSetMetaData.getCopy gives them
	 */
	public JRunResultSet(JRunStatement stmt, ArrayList rows, ResultSetMetaData meta, int type,
			int concurrency) throws SQLException {
		// A new empty CachedRowSet from the default RowSetProvider factory. The private
		// constructor only stores it with the other values.
		this(stmt, RowSetProvider.newFactory().createCachedRowSet(), meta, type, concurrency);
		// The count comes from the metadata, so every row list needs at least this many Result
		// entries, in column order. A shorter list throws IndexOutOfBoundsException at row.get.
		int cols = meta.getColumnCount();
		// columns are found by their labels, as the getters with a column label find them
		RowSetMetaData byLabel = (RowSetMetaData) JRunResultSetMetaData.getCopy(meta);
		// Example: a column selected as emp_name AS name gets the name "name" here, so
		// getString("name") finds it in the row set.
		for (int i = 1; i <= cols; i++)
			byLabel.setColumnName(i, meta.getColumnLabel(i));
		// Set before the first insert, since the insert row takes its columns from this metadata.
		rowSet.setMetaData(byLabel);
		// With no rows the loop is skipped and the result set is empty; next() then returns false
		// at once.
		for (int r = 0; r < rows.size(); r++) {
			ArrayList row = (ArrayList) rows.get(r);
			// inserted rows go after the current one, so each goes after the last
			rowSet.last();
			// Values are written to a separate insert row, not to the row the cursor is on.
			rowSet.moveToInsertRow();
			for (int i = 1; i <= cols; i++)
				rowSet.updateObject(i, ((Result) row.get(i - 1)).colValue);
			// insertRow adds the built row to the in-memory copy only; the row set has no
			// connection to write to.
			rowSet.insertRow();
			// Coming back from the insert row before the next pass lets last() move the cursor
			// again.
			rowSet.moveToCurrentRow();
		}
		// Leaves the cursor where a fresh result set starts, so the first next() reads the first
		// row.
		rowSet.beforeFirst();
	}

	/**
	 * Used by the public constructor and by cloneSet. It copies nothing and keeps the row set and
	 * metadata objects as they are passed.
	 */
	private JRunResultSet(JRunStatement stmt, CachedRowSet rowSet, ResultSetMetaData meta,
			int type, int concurrency) {
		this.stmt = stmt;
		this.rowSet = rowSet;
		metaData = meta;
		scrollableType = type;
		concurrencyType = concurrency;
	}

	public void setScrollableType(int type) {
		// Changes only what getType reports.
		scrollableType = type;
	}

	public void setConcurrencyType(int concurrency) {
		// Changes only what getConcurrency reports.
		concurrencyType = concurrency;
	}

	/** A copy of the rows with its own cursor, before the first row. */
	public JRunResultSet cloneSet() {
		// createCopy gives a row set with its own rows and cursor, so moving or updating the clone
		// leaves this one unchanged. The statement and metadata objects are shared by both.
		try {
			JRunResultSet copy = new JRunResultSet(stmt, rowSet.createCopy(), metaData,
					scrollableType, concurrencyType);
			// Puts the copy's cursor before the first row, whatever position createCopy left it
			// in.
			copy.rowSet.beforeFirst();
			return copy;
		} catch (SQLException e) {
			// The checked SQLException becomes an unchecked one carrying only its message, so
			// cloneSet needs no throws clause.
			throw new IllegalStateException(e.getMessage());
		}
	}

	public void close() throws SQLException {
		// A result set built with a null statement skips this step. Otherwise the statement is
		// told first, then the row set is closed.
		if (stmt != null)
			stmt.removeOpenResultSet(this);
		// After this, isClosed answers from the closed row set.
		rowSet.close();
	}

	public Statement getStatement() throws SQLException {
		return stmt;
	}

	public int getType() throws SQLException {
		return scrollableType;
	}

	public int getConcurrency() throws SQLException {
		return concurrencyType;
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// Returns the metadata as the driver gave it, with the original column names, not the copy
		// renamed to labels.
		return metaData;
	}

	public Object unwrap(Class iface) throws SQLException {
		// unwrap hands out only this object itself; the inner row set is not exposed, and any
		// other interface gets an SQLException naming it.
		if (iface.isInstance(this))
			return this;
		throw new SQLException(iface.getName());
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this);
	}

	public boolean next() throws SQLException {
		// Moves the row set's cursor over rows already in memory, so no fetch reaches the
		// database.
		return rowSet.next();
	}

	public boolean wasNull() throws SQLException {
		// True when the last value read through any getter here was SQL NULL.
		return rowSet.wasNull();
	}

	public String getString(int columnIndex) throws SQLException {
		// Index getters read column i of the row set, in the same order as the Result lists given
		// to the constructor.
		return rowSet.getString(columnIndex);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return rowSet.getBoolean(columnIndex);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return rowSet.getByte(columnIndex);
	}

	public short getShort(int columnIndex) throws SQLException {
		return rowSet.getShort(columnIndex);
	}

	public int getInt(int columnIndex) throws SQLException {
		return rowSet.getInt(columnIndex);
	}

	public long getLong(int columnIndex) throws SQLException {
		return rowSet.getLong(columnIndex);
	}

	public float getFloat(int columnIndex) throws SQLException {
		return rowSet.getFloat(columnIndex);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return rowSet.getDouble(columnIndex);
	}

	public BigDecimal getBigDecimal(int columnIndex, int x) throws SQLException {
		return rowSet.getBigDecimal(columnIndex, x);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return rowSet.getBytes(columnIndex);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return rowSet.getDate(columnIndex);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return rowSet.getTime(columnIndex);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return rowSet.getTimestamp(columnIndex);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return rowSet.getAsciiStream(columnIndex);
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return rowSet.getUnicodeStream(columnIndex);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return rowSet.getBinaryStream(columnIndex);
	}

	public String getString(String columnLabel) throws SQLException {
		// Label getters find the column by the name the constructor gave it, which is the driver's
		// column label.
		return rowSet.getString(columnLabel);
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return rowSet.getBoolean(columnLabel);
	}

	public byte getByte(String columnLabel) throws SQLException {
		return rowSet.getByte(columnLabel);
	}

	public short getShort(String columnLabel) throws SQLException {
		return rowSet.getShort(columnLabel);
	}

	public int getInt(String columnLabel) throws SQLException {
		return rowSet.getInt(columnLabel);
	}

	public long getLong(String columnLabel) throws SQLException {
		return rowSet.getLong(columnLabel);
	}

	public float getFloat(String columnLabel) throws SQLException {
		return rowSet.getFloat(columnLabel);
	}

	public double getDouble(String columnLabel) throws SQLException {
		return rowSet.getDouble(columnLabel);
	}

	public BigDecimal getBigDecimal(String columnLabel, int x) throws SQLException {
		return rowSet.getBigDecimal(columnLabel, x);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return rowSet.getBytes(columnLabel);
	}

	public Date getDate(String columnLabel) throws SQLException {
		return rowSet.getDate(columnLabel);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return rowSet.getTime(columnLabel);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return rowSet.getTimestamp(columnLabel);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return rowSet.getAsciiStream(columnLabel);
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return rowSet.getUnicodeStream(columnLabel);
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return rowSet.getBinaryStream(columnLabel);
	}

	public SQLWarning getWarnings() throws SQLException {
		// Warnings come from the row set, not from the driver's result set.
		return rowSet.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		rowSet.clearWarnings();
	}

	public String getCursorName() throws SQLException {
		return rowSet.getCursorName();
	}


	public Object getObject(int columnIndex) throws SQLException {
		return rowSet.getObject(columnIndex);
	}

	public Object getObject(String columnLabel) throws SQLException {
		return rowSet.getObject(columnLabel);
	}

	public int findColumn(String columnLabel) throws SQLException {
		// Looks the label up among the renamed columns, so a label works. Where the driver's
		// column name differs from its label, that name is not found.
		return rowSet.findColumn(columnLabel);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return rowSet.getCharacterStream(columnIndex);
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return rowSet.getCharacterStream(columnLabel);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return rowSet.getBigDecimal(columnIndex);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return rowSet.getBigDecimal(columnLabel);
	}

	public boolean isBeforeFirst() throws SQLException {
		return rowSet.isBeforeFirst();
	}

	public boolean isAfterLast() throws SQLException {
		return rowSet.isAfterLast();
	}

	public boolean isFirst() throws SQLException {
		return rowSet.isFirst();
	}

	public boolean isLast() throws SQLException {
		return rowSet.isLast();
	}

	public void beforeFirst() throws SQLException {
		rowSet.beforeFirst();
	}

	public void afterLast() throws SQLException {
		rowSet.afterLast();
	}

	public boolean first() throws SQLException {
		return rowSet.first();
	}

	public boolean last() throws SQLException {
		return rowSet.last();
	}

	public int getRow() throws SQLException {
		return rowSet.getRow();
	}

	public boolean absolute(int columnIndex) throws SQLException {
		// The argument is a row number, not a column: 1 is the first row and -1 the last, as for
		// any ResultSet.
		return rowSet.absolute(columnIndex);
	}

	public boolean relative(int columnIndex) throws SQLException {
		// Moves that many rows from the current one, backwards when the count is negative.
		return rowSet.relative(columnIndex);
	}

	public boolean previous() throws SQLException {
		return rowSet.previous();
	}

	public void setFetchDirection(int columnIndex) throws SQLException {
		// Handed to the row set only; the rows are already all in memory.
		rowSet.setFetchDirection(columnIndex);
	}

	public int getFetchDirection() throws SQLException {
		return rowSet.getFetchDirection();
	}

	public void setFetchSize(int columnIndex) throws SQLException {
		rowSet.setFetchSize(columnIndex);
	}

	public int getFetchSize() throws SQLException {
		return rowSet.getFetchSize();
	}

	public boolean rowUpdated() throws SQLException {
		// Reports changes made to the in-memory copy since the constructor built it.
		return rowSet.rowUpdated();
	}

	public boolean rowInserted() throws SQLException {
		return rowSet.rowInserted();
	}

	public boolean rowDeleted() throws SQLException {
		return rowSet.rowDeleted();
	}

	public void updateNull(int columnIndex) throws SQLException {
		// Update calls change the current row or the insert row of the copy. None of the calls
		// shown here call acceptChanges, so no database is changed.
		rowSet.updateNull(columnIndex);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		rowSet.updateBoolean(columnIndex, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		rowSet.updateByte(columnIndex, x);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		rowSet.updateShort(columnIndex, x);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		rowSet.updateInt(columnIndex, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		rowSet.updateLong(columnIndex, x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		rowSet.updateFloat(columnIndex, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		rowSet.updateDouble(columnIndex, x);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		rowSet.updateBigDecimal(columnIndex, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		rowSet.updateString(columnIndex, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		rowSet.updateBytes(columnIndex, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		rowSet.updateDate(columnIndex, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		rowSet.updateTime(columnIndex, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		rowSet.updateTimestamp(columnIndex, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		rowSet.updateAsciiStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		rowSet.updateBinaryStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		rowSet.updateCharacterStream(columnIndex, x, length);
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		rowSet.updateObject(columnIndex, x, scaleOrLength);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		rowSet.updateObject(columnIndex, x);
	}

	public void updateNull(String columnLabel) throws SQLException {
		rowSet.updateNull(columnLabel);
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		rowSet.updateBoolean(columnLabel, x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		rowSet.updateByte(columnLabel, x);
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		rowSet.updateShort(columnLabel, x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		rowSet.updateInt(columnLabel, x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		rowSet.updateLong(columnLabel, x);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		rowSet.updateFloat(columnLabel, x);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		rowSet.updateDouble(columnLabel, x);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		rowSet.updateBigDecimal(columnLabel, x);
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		rowSet.updateString(columnLabel, x);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		rowSet.updateBytes(columnLabel, x);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		rowSet.updateDate(columnLabel, x);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		rowSet.updateTime(columnLabel, x);
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		rowSet.updateTimestamp(columnLabel, x);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		rowSet.updateAsciiStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		rowSet.updateBinaryStream(columnLabel, x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		rowSet.updateCharacterStream(columnLabel, x, length);
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		rowSet.updateObject(columnLabel, x, scaleOrLength);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		rowSet.updateObject(columnLabel, x);
	}

	public void insertRow() throws SQLException {
		// Adds the insert row to the in-memory copy only.
		rowSet.insertRow();
	}

	public void updateRow() throws SQLException {
		// Applies the pending column changes to the copy's current row.
		rowSet.updateRow();
	}

	public void deleteRow() throws SQLException {
		rowSet.deleteRow();
	}

	public void refreshRow() throws SQLException {
		rowSet.refreshRow();
	}

	public void cancelRowUpdates() throws SQLException {
		rowSet.cancelRowUpdates();
	}

	public void moveToInsertRow() throws SQLException {
		// Switches to the insert row; moveToCurrentRow returns to the row the cursor was on
		// before.
		rowSet.moveToInsertRow();
	}

	public void moveToCurrentRow() throws SQLException {
		rowSet.moveToCurrentRow();
	}

	public Object getObject(int columnIndex, Map x) throws SQLException {
		// The map names the Java classes to build for user-defined SQL types.
		return rowSet.getObject(columnIndex, x);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return rowSet.getRef(columnIndex);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return rowSet.getBlob(columnIndex);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return rowSet.getClob(columnIndex);
	}

	public Array getArray(int columnIndex) throws SQLException {
		return rowSet.getArray(columnIndex);
	}

	public Object getObject(String columnLabel, Map x) throws SQLException {
		return rowSet.getObject(columnLabel, x);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return rowSet.getRef(columnLabel);
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return rowSet.getBlob(columnLabel);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return rowSet.getClob(columnLabel);
	}

	public Array getArray(String columnLabel) throws SQLException {
		return rowSet.getArray(columnLabel);
	}

	public Date getDate(int columnIndex, Calendar x) throws SQLException {
		// The Calendar supplies the time zone used to build the returned value, instead of the JVM
		// default.
		return rowSet.getDate(columnIndex, x);
	}

	public Date getDate(String columnLabel, Calendar x) throws SQLException {
		return rowSet.getDate(columnLabel, x);
	}

	public Time getTime(int columnIndex, Calendar x) throws SQLException {
		return rowSet.getTime(columnIndex, x);
	}

	public Time getTime(String columnLabel, Calendar x) throws SQLException {
		return rowSet.getTime(columnLabel, x);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar x) throws SQLException {
		return rowSet.getTimestamp(columnIndex, x);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar x) throws SQLException {
		return rowSet.getTimestamp(columnLabel, x);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return rowSet.getURL(columnIndex);
	}

	public URL getURL(String columnLabel) throws SQLException {
		return rowSet.getURL(columnLabel);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		rowSet.updateRef(columnIndex, x);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		rowSet.updateRef(columnLabel, x);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		rowSet.updateBlob(columnIndex, x);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		rowSet.updateBlob(columnLabel, x);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		rowSet.updateClob(columnIndex, x);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		rowSet.updateClob(columnLabel, x);
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		rowSet.updateArray(columnIndex, x);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		rowSet.updateArray(columnLabel, x);
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return rowSet.getRowId(columnIndex);
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return rowSet.getRowId(columnLabel);
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		rowSet.updateRowId(columnIndex, x);
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		rowSet.updateRowId(columnLabel, x);
	}

	public int getHoldability() throws SQLException {
		return rowSet.getHoldability();
	}

	public boolean isClosed() throws SQLException {
		// True once close has closed the row set.
		return rowSet.isClosed();
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		rowSet.updateNString(columnIndex, x);
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		rowSet.updateNString(columnLabel, x);
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		rowSet.updateNClob(columnIndex, x);
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		rowSet.updateNClob(columnLabel, x);
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return rowSet.getNClob(columnIndex);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return rowSet.getNClob(columnLabel);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return rowSet.getSQLXML(columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return rowSet.getSQLXML(columnLabel);
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		rowSet.updateSQLXML(columnIndex, x);
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		rowSet.updateSQLXML(columnLabel, x);
	}

	public String getNString(int columnIndex) throws SQLException {
		return rowSet.getNString(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException {
		return rowSet.getNString(columnLabel);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return rowSet.getNCharacterStream(columnIndex);
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return rowSet.getNCharacterStream(columnLabel);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		rowSet.updateNCharacterStream(columnIndex, x, length);
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		rowSet.updateNCharacterStream(columnLabel, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		rowSet.updateAsciiStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		rowSet.updateBinaryStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		rowSet.updateCharacterStream(columnIndex, x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		rowSet.updateAsciiStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		rowSet.updateBinaryStream(columnLabel, x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		rowSet.updateCharacterStream(columnLabel, x, length);
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		rowSet.updateBlob(columnIndex, x, length);
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		rowSet.updateBlob(columnLabel, x, length);
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		rowSet.updateClob(columnIndex, x, length);
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		rowSet.updateClob(columnLabel, x, length);
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		rowSet.updateNClob(columnIndex, x, length);
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		rowSet.updateNClob(columnLabel, x, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		// Stream updates without a length read the stream or reader to its end.
		rowSet.updateNCharacterStream(columnIndex, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		rowSet.updateNCharacterStream(columnLabel, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		rowSet.updateAsciiStream(columnIndex, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		rowSet.updateBinaryStream(columnIndex, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		rowSet.updateCharacterStream(columnIndex, x);
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		rowSet.updateAsciiStream(columnLabel, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		rowSet.updateBinaryStream(columnLabel, x);
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		rowSet.updateCharacterStream(columnLabel, x);
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		rowSet.updateBlob(columnIndex, x);
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		rowSet.updateBlob(columnLabel, x);
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		rowSet.updateClob(columnIndex, x);
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		rowSet.updateClob(columnLabel, x);
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		rowSet.updateNClob(columnIndex, x);
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		rowSet.updateNClob(columnLabel, x);
	}

	public Object getObject(int columnIndex, Class x) throws SQLException {
		// Asks the row set to convert the stored value to the given class; the raw Class parameter
		// makes the result Object.
		return rowSet.getObject(columnIndex, x);
	}

	public Object getObject(String columnLabel, Class x) throws SQLException {
		return rowSet.getObject(columnLabel, x);
	}
}
