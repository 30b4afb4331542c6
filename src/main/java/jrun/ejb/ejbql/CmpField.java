package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.Vector;

import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * CmpField represents a cmp field in an EJB QL query.
 *
 */
public class CmpField extends ExpressionBase implements Symbol {

  /**
   * The name is kept as given in the query; the metadata's own field name is what getFieldNames
   * returns.
   */
  private String name;
  private String tableName;
  private CMPFieldMetaData cmpFieldMetaData;

  public CmpField(String name, EntityMetaData entityMetaData) {
    this.name = name;
    // Table name is taken as the abstract schema name of the owning entity, not a physical table
    // name.
    this.tableName = entityMetaData.getAbstractSchemaName();
    try {
      // Any lookup failure, whatever its type, is reported as an IllegalArgumentException naming
      // the field, so construction never yields a field without metadata.
      cmpFieldMetaData = entityMetaData.getCMPField(name);
    }
    catch (Exception ex) {
      throw new IllegalArgumentException("Can't find cmp field : "+name);
    }
  }

  /**
   * Determines if this expression is a cmp field expression
   * @return    true if this expression is a cmp field
   */
  public boolean isCmpField() {
    return true;
  }

  /**
   * Returns an iterator over a collection of Strings which
   * represent the field names in the expression.  For e.g.,
   * for identification vars, this is the primary key fields
   * of the ejb, for fields, this is the field name
   */
  public Iterator getFieldNames() {
    Vector fields = new Vector();
    fields.add(cmpFieldMetaData.getName());
    return fields.iterator();
  }

  /**
   * Returns metadata for the cmp field
   */
  public CMPFieldMetaData getFieldMetaData()
  {
    return cmpFieldMetaData;
  }

  /**
   * Returns the name of the cmp field, which may not match the actual
   * name of the field of the ejb class.
   * @return    name of the cmp field
   */
  public String getName() {
    return(name);
  }

  /**
   * Returns the name of the table that holds the cmp field
   * @return    name of table that holds the cmp field
   */
  public String getTableName() {
    return(tableName);
  }

  public String getJavaType() {
    // Fully qualified name of the bean field's declared type, e.g. "java.lang.String" or "int" for
    // primitives.
    return (cmpFieldMetaData.getField().getType().getName());
  }

  // implementation of Element interface

  public void accept(Visitor visitor) {
    visitor.visitSymbol(this);
  }

  public String toString() {
    return(getName());
  }

  public String toSql() {
    return(toString());
  }

  /**
   * Equality compares only names, so fields of the same name on different entities are equal;
   * hashCode is not overridden.
   */
  public boolean equals(Object other) {
    boolean equal= false;
    if (other instanceof CmpField) {
      CmpField otherCmpField = (CmpField) other;
      equal= getName().equals(otherCmpField.getName());
    }

    return(equal);
  }
}
