package jrun.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * A copy of a result set's metadata that stays valid after the driver's result set is closed.
 */
public class JRunResultSetMetaData extends RowSetMetaDataImpl {

	/**
	 * Copies every column property of the metadata; a property the driver can't give keeps its
	 * default.
	 */
	public static ResultSetMetaData getCopy(ResultSetMetaData md) throws SQLException {
		// Properties the driver supplies are copied one column at a time, indexed from 1 like
		// JDBC.
		JRunResultSetMetaData copy = new JRunResultSetMetaData();
		int cols = md.getColumnCount();
		// This must come before the per-column setters, which check the index against the column
		// count.
		copy.setColumnCount(cols);
		for (int i = 1; i <= cols; i++) {
			copy.setColumnName(i, md.getColumnName(i));
			copy.setColumnLabel(i, md.getColumnLabel(i));
			copy.setColumnType(i, md.getColumnType(i));
			copy.setColumnTypeName(i, md.getColumnTypeName(i));
			copy.setNullable(i, md.isNullable(i));
			copy.setAutoIncrement(i, md.isAutoIncrement(i));
			copy.setCaseSensitive(i, md.isCaseSensitive(i));
			copy.setCurrency(i, md.isCurrency(i));
			copy.setSearchable(i, md.isSearchable(i));
			copy.setSigned(i, md.isSigned(i));
			// RowSetMetaDataImpl rejects a negative size, precision or scale, so a negative value
			// from the driver is stored as 0.
			copy.setColumnDisplaySize(i, Math.max(0, md.getColumnDisplaySize(i)));
			copy.setPrecision(i, Math.max(0, md.getPrecision(i)));
			copy.setScale(i, Math.max(0, md.getScale(i)));
			// If getTableName throws, schema and catalog are skipped too, and all three keep their
			// defaults.
			try {
				copy.setTableName(i, md.getTableName(i));
				copy.setSchemaName(i, md.getSchemaName(i));
				copy.setCatalogName(i, md.getCatalogName(i));
			} catch (SQLException e) {
			}
		}
		return copy;
	}
}
