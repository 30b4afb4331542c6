package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.Vector;

import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * An EJB QL Range Variable Declaration
 *
 */
public class RangeIdentificationVar extends IdentificationVar {

    /**
     * The expression is always an AbstractSchemaName, which getAbstractSchemaName relies on when
     * it casts.
     */
    public RangeIdentificationVar(String name, AbstractSchemaName expression) {
        super(name, expression);
    }

    public boolean isRangeIdentVar() {
        return true;
    }

    /**
     * Get the name of table that this identification var refers to
     */
    public String getTableName() {
        return getAbstractSchemaName().getName();
    }

    /**
     * Get the name of fields in backing sql table that this identification var
     * refers to. In the case of a range identification var, this is all
     * the primary key fields in the table.
     */
    public Iterator getFieldNames() {
        // Builds a new list of primary key field names each call; empty if the entity reports no
        // key fields.
        EntityMetaData entityMetaData =
            getAbstractSchemaName().getEntityMetaData();
        Iterator pkeyFields = entityMetaData.getPrimaryKeyFields();
        Vector fields = new Vector();
        while (pkeyFields.hasNext()) {
            fields.add(((CMPFieldMetaData)pkeyFields.next()).getName());
        }
        return fields.iterator();
    }

    public AbstractSchemaName getAbstractSchemaName() {
        return (AbstractSchemaName)getExpression();
    }

}
