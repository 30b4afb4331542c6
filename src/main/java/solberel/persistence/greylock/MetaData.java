/*
 * Loads the property definitions of one type from the jrun_types and jrun_props tables and turns
 * each into a CFODBColumnMetaData entry. It also records the type's parent from jrun_types. A
 * query prefix built statically is completed with the type name by getTypeSQL and run by
 * initColumnMap. The constructor runs the superclass setup and then setParentName. The class also
 * names the primary key column after the table and writes the column list of the insert statement.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import solberel.util.StringUtils;

/**
 *
 * Provides meta-data about a set of jrun types. 
 *
 */

public class MetaData extends CFODBMetaData {

    String _primKey;
    String _parent;
    int _refType;
    String _tableName;

    /**
     * Query prefix built once in the static block; it ends with a comparison on jrun_types.name,
     * so it is only valid after getTypeSQL appends a quoted type name.
     */
    static StringBuffer _sql = new StringBuffer();

    static {
        // Result columns run in this order: typeID, relationID, propertyName, arrayed, searchable,
        // propertyTypeID, parent and foreignKey. initColumnMap reads them by these positions, so
        // any reordering here must be matched there.
        _sql.append(" SELECT \"a\".");
        _sql.append(StringUtils.surroundWithQuotes("typeID"));
        _sql.append(" , ");
        _sql.append(StringUtils.surroundWithQuotes("relationID"));
        _sql.append(" , \"b\".");
        _sql.append(StringUtils.surroundWithQuotes("name"));
        _sql.append(" AS \"propertyName\" , ");
        _sql.append("\"b\".");
        _sql.append(StringUtils.surroundWithQuotes("arrayed"));
        _sql.append(" , \"b\".");
        _sql.append(StringUtils.surroundWithQuotes("searchable"));
        _sql.append(" , \"b\".");
        _sql.append(StringUtils.surroundWithQuotes("propertyTypeID"));
	_sql.append(" , \"a\".");
	_sql.append(StringUtils.surroundWithQuotes("parent"));
        // Scalar subquery for foreignKey: it gives the name of the property's own type only when
        // the property's relationID is 3 or 4, and NULL otherwise.
        _sql.append(" , (SELECT DISTINCT \"y\".");
        _sql.append("\"name\" ");
        _sql.append("FROM ");
        _sql.append(StringUtils.surroundWithQuotes("jrun_types"));
        _sql.append(" \"y\" , ");
        _sql.append(StringUtils.surroundWithQuotes("jrun_props"));
        _sql.append(" \"z\" ");

        _sql.append(" WHERE \"y\".");
        _sql.append(StringUtils.surroundWithQuotes("typeID"));
        _sql.append(" = \"b\".");
        _sql.append(StringUtils.surroundWithQuotes("propertyTypeID"));
        _sql.append(" AND \"b\".");
        _sql.append(StringUtils.surroundWithQuotes("relationID"));
        _sql.append(" IN (");
        _sql.append(3);
        _sql.append(" , ");
        _sql.append(4);
        _sql.append(") ) as foreignKey ");
        _sql.append(" FROM ");
        _sql.append(StringUtils.surroundWithQuotes("jrun_props"));
        _sql.append(" \"b\" , ");
        _sql.append(StringUtils.surroundWithQuotes("jrun_types"));
        _sql.append(" \"a\" WHERE \"a\".");
        _sql.append(StringUtils.surroundWithQuotes("typeID"));
        _sql.append(" = \"b\".");
        _sql.append(StringUtils.surroundWithQuotes("typeID"));
        _sql.append(" AND \"a\".");
        _sql.append(StringUtils.surroundWithQuotes("name"));
        _sql.append(" = ");
    }

    public MetaData(String typeName, java.sql.Connection con)
        throws Exception {

       super(typeName, con);
       setParentName(con);
    }

    /**
     * Appends INSERT INTO and the quoted table name to the buffer from getInsertSql, then the
     * primary key column first, then the columns added by addInsertList, and finally closes the
     * parenthesis.
     */
    void buildInsertSql() throws Exception {

        StringBuffer sb = getInsertSql();

        sb.append("INSERT INTO ");
        sb.append(
            StringUtils.surroundWithQuotes(getName().getTableName()));
        sb.append(" ( ");
        sb.append(StringUtils.surroundWithQuotes(getPrimKey()));
        addInsertList(sb);
        sb.append(")");
    }

    void setPrimKey(String name) {
    }

    /**
     * Example: table foo$bar gives the key column foo$bar$JRunID.
     */
    String getPrimKey() {
        return getTableName() + "$JRunID";
    }

    /**
     * Example: type a.b yields the prefix followed by a.b in single quotes; the shared buffer is
     * only read here, through toString.
     */
    static String getTypeSQL(String type) {

        String sql = _sql.toString();

        sql += StringUtils.surroundWithSingleQuotes(type);

        return sql;
    }

    /**
     * Looks up jrun_types.parent for the row whose name equals this table name, bound as a
     * parameter. A null parent, or the text null in any case, is skipped, and if several rows
     * match, the last accepted one is kept.
     */
    void setParentName(Connection con) throws Exception {

        String sql = new String("SELECT " +
			StringUtils.surroundWithQuotes("parent") +
			" FROM " +
			StringUtils.surroundWithQuotes("jrun_types") +
			" WHERE " +
			StringUtils.surroundWithQuotes("name") +
			" = ?");
			
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
			stmt = con.prepareStatement(sql);
			stmt.setString(1, getTableName());
			rs = stmt.executeQuery();

			while (DBUtils.next(rs)) {
				String prent = DBUtils.getString(rs, 1);
				if (prent != null && !prent.equalsIgnoreCase("null"))
					getName().setParentType(prent);
			}
		} finally {
			DBUtils.close(rs);
			DBUtils.close(stmt);
		}
    }

    /**
     * Adds one CFODBColumnMetaData per returned property to the columns map, keyed by property
     * name, so a repeated name replaces the earlier entry.
     */
    void initColumnMap(Connection con) throws Exception {

        ResultSet rs = null; 
        Statement stmt = null;

        try {
            stmt = DBUtils.getStatement(con);
            rs = DBUtils.executeQuery(getTypeSQL(getTypeName()), stmt);

            while (DBUtils.next(rs)) {
                int refType = DBUtils.getInt(rs, 2);
                String propName = DBUtils.getString(rs, 3);
                boolean arrayed = DBUtils.getBoolean(rs, 4);
                boolean searchable = DBUtils.getBoolean(rs, 5);
                int dataType = DBUtils.getInt(rs, 6);
		String forKeyTab = DBUtils.getString(rs, 8);

                CFODBColumnMetaData metaData =
                    new CFODBColumnMetaData();

                metaData.setColumnName(propName);
                metaData.setIsIndexed(searchable);
                metaData.setRefType(refType);
		metaData.setForeignKeyTable(forKeyTab);
                metaData.setArrayed(arrayed);

		// The JDBC data type read from propertyTypeID is stored only when the column is not a
		// foreign key.
		if (metaData.isForeignKey() == false)
		    metaData.setJdbcDataType(dataType);

                getColumnsMetaData().put(propName, metaData);
            }

        } finally {
            DBUtils.close(rs);
            DBUtils.close(stmt);
        }
    }

}
