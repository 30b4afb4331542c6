package jrun.ejb.ejbql;

import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * Cmp version 2.0-defined CMR field.
 */
public class Cmp20EjbCmrField extends CmrField {

    private EntityMetaData localEjb;

    /**
     * Constructs a new cmp version 2.0 ejb cmr field.
     * 
     * @param name
     *            the name of the field.
     * @param sourceMetaData
     *            the relationship role metadata defining the field.
     */
    public Cmp20EjbCmrField(String name, EJBRelationshipRoleMetaData sourceMetaData) {
        // This field points at the entity on the other side of the relationship, not the one
        // declaring it.
        super(name, sourceMetaData);

        // the target ejb is the owner of the partner role
        localEjb = sourceMetaData.getPartner().getOwner();
    }

    /**
     * The target name, the table name and the java type all describe the partner entity.
     */
    public String getTargetName() {
        return localEjb.getAbstractSchemaName();
    }

    public String getJavaType() {
        return localEjb.getEJBClass();
    }

    public String getTableName() {
        return localEjb.getAbstractSchemaName();
    }
}
