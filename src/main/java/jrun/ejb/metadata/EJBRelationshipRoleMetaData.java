/*
 * Holds one side of an entity relationship: its name, multiplicity, cascade-delete flag, role
 * source and CMR field. It also holds runtime links to the owning entity, the enclosing relation
 * and the opposite role. Those links are set separately through setOwner, setEJBRelationMetaData
 * and setPartner, and EJBRelationMetaData.hasParticipant reads getOwner.
 */
package jrun.ejb.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

public class EJBRelationshipRoleMetaData extends DescriptionMetaData {

    public static final String ONE = "One";
    public static final String MANY = "Many";
    private static final String[] multiplicity_values = new String[]{ONE, MANY};

    private String ejbRelationshipRoleName;

    private String multiplicity;
    private boolean cascadeDelete;
    private RelationshipRoleSourceMetaData relationshipRoleSourceMetaData;
    private CMRFieldMetaData cmrFieldMetaData;

    /**
     * The three back-references are transient, so default Java serialization leaves them out and a
     * deserialized copy has them null.
     */
    private transient EntityMetaData owner;
    private transient EJBRelationMetaData ejbRelationMetaData;
    private transient EJBRelationshipRoleMetaData partner;

    public EJBRelationshipRoleMetaData() {
        addAcronym("EJB");
        addAcronym("CMR");
    }

    public CMRFieldMetaData getCMRFieldMetaData() {
        return cmrFieldMetaData;
    }

    public EJBRelationMetaData getEJBRelationMetaData() {
        return ejbRelationMetaData;
    }

    public String getEJBRelationshipRoleName() {
        return ejbRelationshipRoleName;
    }

    public String getMultiplicity() {
        return multiplicity;
    }

    public EntityMetaData getOwner() {
        return owner;
    }

    public EJBRelationshipRoleMetaData getPartner() {
        return partner;
    }

    public RelationshipRoleSourceMetaData getRelationshipRoleSourceMetaData() {
        return relationshipRoleSourceMetaData;
    }

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }

    public boolean isMany() {
        // Compares case-insensitively, so "many" or "MANY" also count; a null multiplicity makes
        // both isMany and isOne false.
        return MANY.equalsIgnoreCase(multiplicity);
    }

    public boolean isOne() {
        return ONE.equalsIgnoreCase(multiplicity);
    }

    public void setCascadeDelete(boolean cascadeDelete) {
        this.cascadeDelete = cascadeDelete;
    }

    public void setCMRFieldMetaData(CMRFieldMetaData cmrFieldMetaData) {
        // The argument must be non-null, because setParent is called on it with this role as the
        // parent.
        cmrFieldMetaData.setParent(this);
    }

    public void setEJBRelationshipRoleName(String ejbRelationshipRoleName) {
        this.ejbRelationshipRoleName = ejbRelationshipRoleName;
    }

    public void setEJBRelationMetaData(EJBRelationMetaData ejbRelationMetaData) {
        this.ejbRelationMetaData = ejbRelationMetaData;
    }

    public void setMultiplicity(String multiplicity) {
        this.multiplicity = multiplicity;
    }

    public void setOwner(EntityMetaData owner) {
        this.owner = owner;
    }

    public void setPartner(EJBRelationshipRoleMetaData partner) {
        this.partner = partner;
    }

    public void setRelationshipRoleSourceMetaData(RelationshipRoleSourceMetaData relationshipRoleSourceMetaData) {
        relationshipRoleSourceMetaData.setParent(this);
    }

}
