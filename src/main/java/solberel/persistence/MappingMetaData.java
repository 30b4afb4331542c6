/*
 * XMLMetaData node exposing three type names (Java, JDBC and SQL) through getters; the fields are
 * private and this class declares no setters.
 */
package solberel.persistence;

import solberel.xml.XMLMetaData;

public class MappingMetaData extends XMLMetaData {

    private String javaType;
    private String jdbcType;
    private String sqlType;

    public String getJavaType() {
        return javaType;
    }

    public String getJDBCType() {
        return jdbcType;
    }

    public String getSQLType() {
        return sqlType;
    }
}
