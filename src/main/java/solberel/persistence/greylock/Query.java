package solberel.persistence.greylock;

/**
 * A finder or select method of an entity in the object store: its name, its SQL, and the Java
 * type it returns.
 */
public class Query {

    private String _name;
    private String _sql;
    private String _returnType;

    /**
     * There are no setters, so a query is fixed once made.
     */
    public Query(String name, String sql, String javaReturnType) {
        _name = name;
        _sql = sql;
        _returnType = javaReturnType;
    }

    public String getName() {
        return _name;
    }

    public String getSql() {
        return _sql;
    }

    /**
     * The Java type name, which for a primitive query is a key of DBPropertyDef._jdbcTypes.
     */
    public String getReturnType() {
        return _returnType;
    }

    /**
     * True when the query returns values (primitives, wrappers, strings, dates) rather than the
     * keys of instances.
     */
    public boolean isJavaPrimitive() {
        // Any name not among those keys, such as an entity class, makes an object query; the check
        // is by exact string.
        return DBPropertyDef._jdbcTypes.containsKey(_returnType);
    }

    public boolean isObject() {
        // Always the opposite of isJavaPrimitive, so every query is exactly one of the two.
        return !isJavaPrimitive();
    }
}
