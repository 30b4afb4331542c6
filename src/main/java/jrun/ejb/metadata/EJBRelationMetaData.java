/*
 * Describes one relationship between two entity beans as a named pair of roles, with the source
 * role in slot 0 and the sink role in slot 1. hasParticipant tests whether a given entity owns
 * either role.
 */
package jrun.ejb.metadata;

import java.util.Arrays;
import java.util.List;

import jrun.j2ee.metadata.DescriptionMetaData;

public class EJBRelationMetaData extends DescriptionMetaData {

    private String ejbRelationName;

    /**
     * Fixed-size two-element list whose slots are both null until set. set() replaces a slot,
     * while add() or remove() would throw UnsupportedOperationException.
     */
    private List ejbRelationshipRoleMetaData = Arrays.asList(new Object[2]);

    public EJBRelationMetaData() {
        addAcronym("EJB");
    }

    public String getEJBRelationName() {
        return ejbRelationName;
    }

    public EJBRelationshipRoleMetaData getSinkEJBRelationshipRoleMetaData() {
        return (EJBRelationshipRoleMetaData) ejbRelationshipRoleMetaData.get(1);
    }

    public EJBRelationshipRoleMetaData getSourceEJBRelationshipRoleMetaData() {
        return (EJBRelationshipRoleMetaData) ejbRelationshipRoleMetaData.get(0);
    }

    public boolean hasParticipant(EntityMetaData entityMetaData) {
        // Both roles and their owners must already be set, or this throws NullPointerException;
        // the source owner is checked first.
        return (getSourceEJBRelationshipRoleMetaData().getOwner().equals(entityMetaData) || getSinkEJBRelationshipRoleMetaData().getOwner().equals(entityMetaData));
    }

    public void setEJBRelationName(String ejbRelationName) {
        this.ejbRelationName = ejbRelationName;
    }

    public void setSinkEJBRelationshipRoleMetaData(EJBRelationshipRoleMetaData ejbRelationshipRoleMetaData) {
        this.ejbRelationshipRoleMetaData.set(1, ejbRelationshipRoleMetaData);
    }

    public void setSourceEJBRelationshipRoleMetaData(EJBRelationshipRoleMetaData ejbRelationshipRoleMetaData) {
        this.ejbRelationshipRoleMetaData.set(0, ejbRelationshipRoleMetaData);
    }

}
