/*
 * Names the bean a relationship role starts from and can keep a transient link to that bean's
 * entity metadata. The name and the link are set separately, and nothing here keeps them
 * consistent.
 */
package jrun.ejb.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

public class RelationshipRoleSourceMetaData extends DescriptionMetaData {

  ////////////////////////////////////////////////////////////////////////////
  //
  // Private Fields
  //
  ////////////////////////////////////////////////////////////////////////////

  private String ejbName;

  ///////////////////////////////////////////////////////////////////////////
  //
  // Transient Fields
  //
  ///////////////////////////////////////////////////////////////////////////

  private transient EntityMetaData owner;

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  public String getEJBName() {
    return ejbName;
  }

  /**
   * Returns null until setOwner is called, and again after deserialization, since the field is
   * transient.
   */
  public EntityMetaData getOwner() {
    return owner;
  }

  public void setEJBName(String ejbName) {
    this.ejbName = ejbName;
  }

  public void setOwner(EntityMetaData owner) {
    this.owner = owner;
  }
}
