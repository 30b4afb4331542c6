package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.Vector;

import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.CMRFieldMetaData;
import jrun.ejb.metadata.EJBRelationMetaData;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * CmrField represents a cmr field of a bean in an EJB QL query.
 *
 */
public abstract class CmrField extends ExpressionBase implements Symbol {

  private String name;
  private EJBRelationshipRoleMetaData sourceRoleMetaData;
  private EntityMetaData sinkEntityMetaData;
  private EntityMetaData sourceEntityMetaData;
  private CMRFieldMetaData cmrFieldMetaData;

  /**
   * Starts false; callers set it when this field takes part in a join.
   */
  private boolean usedInJoin = false;

  public CmrField(String name, EJBRelationshipRoleMetaData sourceRoleMetaData) {
    this.name = name;
    this.sourceRoleMetaData = sourceRoleMetaData;
    this.sourceEntityMetaData = sourceRoleMetaData.getOwner();
    // Sink is the entity owning the partner role, i.e. the bean reached by navigating this field.
    this.sinkEntityMetaData = sourceRoleMetaData.getPartner().getOwner();
    try {
      // Any failure fetching the metadata becomes an IllegalArgumentException naming the field.
      cmrFieldMetaData = sourceRoleMetaData.getCMRFieldMetaData();
    }
    catch (Exception ex) {
      throw new IllegalArgumentException("Can't find cmr field : "+name);
    }
  }

  public EJBRelationMetaData getEJBRelationMetaData() {
    return sourceRoleMetaData.getEJBRelationMetaData();
  }

  public EJBRelationshipRoleMetaData getSourceRoleMetaData() {
    return sourceRoleMetaData;
  }

  public EntityMetaData getSourceEntityMetaData() {
    return sourceEntityMetaData;
  }

  public EntityMetaData getSinkEntityMetaData() {
    return sinkEntityMetaData;
  }

  public CMRFieldMetaData getCMRFieldMetaData() {
    return cmrFieldMetaData;
  }

  public boolean isUsedInJoin() {
    return usedInJoin;
  }

  public void setUsedInJoin(boolean usedInJoin) {
    this.usedInJoin = usedInJoin;
  }

  /**
   * Copies the sink's primary key field names into a fresh list, so the returned iterator does not
   * walk the metadata's own collection.
   */
  public Iterator getSinkPrimaryKeyFieldNames() {
    Vector fields = new Vector();
    Iterator iter = sinkEntityMetaData.getPrimaryKeyFields();
    while (iter.hasNext()) {
      fields.add(((CMPFieldMetaData)iter.next()).getName());
    }
    return fields.iterator();
  }

  /**
   * Returns an iterator over a collection of Strings which
   * represent the field names in the expression.  For e.g.,
   * in this case, the name
   */
  public Iterator getFieldNames() {
    Vector fields = new Vector();
    fields.add(getName());
    return fields.iterator();
  }

  /**
   * Returns the name of the cmr field, which may not match the actual
   * name of the field of the ejb class.
   * @return    name of the cmr field
   */
  public String getName() {
    return(name);
  }

  /**
   * Returns string representation of this object.
   */
  public String toString() {
    return(getName());
  }

  public String toSql() {
    return(toString());
  }

  // implementation of Element interface

  public void accept(Visitor visitor) {
    visitor.visitSymbol(this);
  }

	public boolean isCmrField(){
		return true;
	}

  /*
   * Returns {@code true} if this cmr field is single-valued
   * @return    {@code true} if single-valued
   */
  public boolean isSingleValued() {
    // Defined as the negation of isCollectionValued, so the two can never both be true.
    return !isCollectionValued();
  }

  /*
   * Returns {@code true} if this cmr field is collection-valued
   * @return    {@code true} if collection-valued
   */
  public boolean isCollectionValued() {
    // Multiplicity comes from the partner role: if many partner beans can be reached, navigating
    // this field yields a collection.
    return sourceRoleMetaData.getPartner().isMany();
  }

  /*
   * Subclasses should override this method to return the getName() of the thing that this
   * identification variable or cmr field is referring to. If this is a range identification
   * variable, then it's just getName(), while if it's a collection identification variable
   * or single-valued cmr field, then it's the abstract schema name of the ejb that the
   * variable is ranging over.
   * @return     target name of that the var or field is referring to
   */
  public abstract String getTargetName();

  /**
   * Two cmr fields are equal only when both the target and the field name match; subclasses decide
   * the target via getTargetName.
   */
  public boolean equals(Object other) {
    boolean equal= false;
    if (other instanceof CmrField) {
      CmrField otherCmr = (CmrField) other;
      equal= getTargetName().equals(otherCmr.getTargetName()) && getName().equals(otherCmr.getName());
    }

    return(equal);
  }

  public abstract String getTableName();
}
