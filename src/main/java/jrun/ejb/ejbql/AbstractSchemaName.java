package jrun.ejb.ejbql;

import jrun.ejb.metadata.EntityMetaData;

/**
 * An abstract schema name. The name is used to identify an entity bean.
 */
public class AbstractSchemaName extends ExpressionBase implements Symbol {

    // includes everything about this abstract schema name
    private EntityMetaData entityMetaData;

    // the java type of the schema
    private String javaType;

    /**
     * Constructs a new abstract schema name.
     * 
     * @param entityMetaData
     *            the metadata of the entity bean this schema names.
     */
    public AbstractSchemaName(EntityMetaData entityMetaData) {
        this.entityMetaData = entityMetaData;
    }

    /**
     * The table name is the abstract schema name itself, so renaming the schema also changes the
     * table this query targets.
     */
    public String getTableName() {
        return getName();
    }

    public String getName() {
        return entityMetaData.getAbstractSchemaName();
    }

    public EntityMetaData getEntityMetaData() {
        return entityMetaData;
    }

    public String getJavaType() {

        return entityMetaData.getEJBClass();
    }

    public void accept(Visitor visitor) {
        visitor.visitSymbol(this);
    }

    /**
     * Two schema names are equal when their names match, even if they wrap different metadata
     * objects; hashCode is not overridden to match.
     */
    public boolean equals(Object other) {
        boolean equal = false;

        if (other instanceof AbstractSchemaName) {
            AbstractSchemaName otherSchema = (AbstractSchemaName) other;
            equal = otherSchema.getName().equals(getName());
        }

        return equal;
    }

    /**
     * Returns this schema's name.
     * 
     * @return this schema's name.
     */
    public String toString() {
        return getName();
    }

    /**
     * Emits the bare schema name with no quoting or alias.
     */
    public String toSql() {
        return getName();
    }
}
