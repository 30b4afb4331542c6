package jrun.ejb.ejbql;

import java.lang.reflect.Field;

import jrun.ejb.metadata.EntityMetaData;

/**
 * This class represents a query parameter,
 * that is, an actual parameter in an invocation of a select
 * method on a Home interface.
 *
 */
public class QueryParam {

    /**
     * Values for paramType_; any other value prints only the index in toString.
     */
    public static final int PRIMITIVE_INPUT_PARAM = 1;
    public static final int PKEY_INPUT_PARAM = 2;

    private int paramType_;
    /**
     * Stays 0 until setParamIndex is called.
     */
    private int paramIndex_;
    private EntityMetaData entityMetaData_;

    /* field in entity bean's pkey class that this variable 
       represents (for primitive input params only) */
    private Field pkeyClassField_;

    public QueryParam(int paramType) {
        paramType_ = paramType;
    }

    public int getParamType() {
        return paramType_;
    }

    public int getParamIndex() {
        return paramIndex_;
    }

    public void setParamIndex(int paramIndex) {
        paramIndex_ = paramIndex;
    }

    public Field getPkeyClassField() {
        return pkeyClassField_;
    }

    public void setPkeyClassField(Field pkeyClassField) {
        pkeyClassField_ = pkeyClassField;
    }

    public EntityMetaData getEntityMetaData() {
        return entityMetaData_;
    }

    public void setEntityMetaData(EntityMetaData entityMetaData) {
        entityMetaData_ = entityMetaData;
    }

    public String toString() {
        StringBuffer output = new StringBuffer("QueryParam : ");
        if (paramType_ == PRIMITIVE_INPUT_PARAM) {
            output.append(" <PRIMITIVE_INPUT_PARAM> ");
            output.append(getPkeyClassField() + " ");
        }
        else if (paramType_ == PKEY_INPUT_PARAM) {
            output.append(" <PKEY_INPUT_PARAM> ");
        }
        output.append("prm inx = " + getParamIndex() + " " );
        return output.toString();
    }
}
