package solberel.persistence.greylock;

/**
 * Helper class to massage type names into table names vice versa.
 *
 */
public class Name {

private String _tableName;
private String _typeName;
private String _parentType;
private String _parentTable;

/**
 * Create an instance by passing the name of a type at runtime.
 */
protected Name (String typeName) {
    _typeName = typeName;
    // Example: type foo.test.ver maps to table foo$test$ver, view foo$test$ver_view and primary
    // key foo$test$ver$JRunID.
    _tableName = swapSeparator(typeName);
}
 

/**
 * Create an instance from a type definition.
 */
protected Name (DBTypeDef tDef) {
    this(tDef.getName());
}


/**
 * Return the name of the table.
 */
protected String getTableName() {
    return _tableName;
}

/**
 * Return the name of the primary key column allowing for quotes.
 */
protected String getQuotedPK() {
    return "\""+getPK()+"\"";
}

/**
 * Return the name of the table allowing for quotes.
 */
protected String getQuotedTableName() {
    return "\""+getTableName()+"\"";
}

/**
 * Return the name of the type.
 */
protected String getTypeName() {
    return _typeName;
}

/**
 * Return the name of the view of table name extensions.
 */
protected String getViewName() {
    return _tableName + "_view";
}

/**
 * Return the name of the view of table name extensions allowing for quotes.
 */
protected String getQuotedViewName() {
    return "\""+getViewName()+"\"";
}

/**
 * Return the name of the primary key.
 */
protected String getPK() {
    return _tableName + "$JRunID";
}

/**
 * Set the name of the parent type.
 */
protected void setParentType(String parent) {
    _parentType = parent;
    // The parent table uses the same dot-to-dollar mapping as the type's own table.
    _parentTable = swapSeparator(parent);
}

/**
 * Return the name of the parent type.
 */
protected String getParentType() {
    return _parentType;
}

/**
 * Return the name of the parent table.
 */
protected String getParentTable() {
    return _parentTable;
}

/**
 * Change strings like foo.test.ver to foo$test$ver
 */
protected static String swapSeparator(String str) {
    // Replaces every dot, not only the first.
    return str.replace('.', '$');
}

}
