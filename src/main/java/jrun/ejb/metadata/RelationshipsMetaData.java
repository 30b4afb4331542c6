/*
 * Keeps a descriptor's relations in insertion order and looks them up either by relation name or
 * by the name of either of a relation's two roles. Both lookups walk getEJBRelations linearly,
 * return the first match and give null when nothing matches.
 */
package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.DescriptionMetaData;

public class RelationshipsMetaData extends DescriptionMetaData {

  ////////////////////////////////////////////////////////////////////////////
  //
  // Private Fields
  //
  ////////////////////////////////////////////////////////////////////////////

  private List ejbRelationMetaData = new ArrayList();

  ///////////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  ///////////////////////////////////////////////////////////////////////////

  public RelationshipsMetaData() {
    addAcronym("EJB");
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  public void addEJBRelation(EJBRelationMetaData ejbRelationMetaData) {
    // Duplicates are kept. In both lookups, an earlier relation with the same name hides a later
    // one.
    this.ejbRelationMetaData.add(ejbRelationMetaData);
  }

  public EJBRelationMetaData getEJBRelation(String ejbRelationName) {
    EJBRelationMetaData result = null;
    Iterator iterator = getEJBRelations();
    while (iterator.hasNext()) {
      EJBRelationMetaData ejbRelationMetaData = (EJBRelationMetaData) iterator
          .next();
      // equals is called on the stored name, so a relation whose name is null throws
      // NullPointerException. A null argument simply never matches.
      if (ejbRelationMetaData.getEJBRelationName().equals(ejbRelationName)) {
        result = ejbRelationMetaData;
        break;
      }
    }

    return result;
  }

  public EJBRelationMetaData getEJBRelationWithEJBRelationshipRoleName(
      String ejbRelationshipRoleName) {
    EJBRelationMetaData result = null;
    Iterator iterator = getEJBRelations();
    while (iterator.hasNext()) {
      String sourceEJBRelationshipRoleName;
      String sinkEJBRelationshipRoleName;

      EJBRelationMetaData ejbRelationMetaData = (EJBRelationMetaData) iterator
          .next();

      // A null role or a null role name throws NullPointerException when that role is examined.
      EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData = ejbRelationMetaData
          .getSourceEJBRelationshipRoleMetaData();
      sourceEJBRelationshipRoleName = sourceEJBRelationshipRoleMetaData
          .getEJBRelationshipRoleName();
      // The source role is checked before the sink role, and a relation is returned as soon as
      // either matches. For example, with relations A (source r1, sink r2) and B (source r2, sink
      // r3), a search for r2 returns A through its sink.
      if (sourceEJBRelationshipRoleName.equals(ejbRelationshipRoleName)) {
        result = ejbRelationMetaData;
        break;
      }

      EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData = ejbRelationMetaData
          .getSinkEJBRelationshipRoleMetaData();
      sinkEJBRelationshipRoleName = sinkEJBRelationshipRoleMetaData
          .getEJBRelationshipRoleName();
      if (sinkEJBRelationshipRoleName.equals(ejbRelationshipRoleName)) {
        result = ejbRelationMetaData;
        break;
      }
    }

    return result;
  }

  public Iterator getEJBRelations() {
    // Returns a live ArrayList iterator, so adding a relation during iteration makes the next call
    // to next() throw ConcurrentModificationException.
    return ejbRelationMetaData.iterator();
  }
}
