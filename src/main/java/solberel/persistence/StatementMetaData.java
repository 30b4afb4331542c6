/*
 * Metadata for one statement: an action, a source, and child field and param metadata. The child
 * setters make this object the child's parent before storing it, so a null argument throws before
 * the field changes.
 */
package solberel.persistence;

import solberel.xml.XMLMetaData;

public class StatementMetaData extends XMLMetaData {

    private String action;
    private String source;
    private FieldsMetaData fieldsMetaData;
    private ParamsMetaData paramsMetaData;
    /**
     * Transient, so Java serialization skips the class reference and it comes back null after
     * deserialization.
     */
    private transient Class objectClass;

    public String getAction() {
        return action;
    }
    public FieldsMetaData getFieldsMetaData() {
        return fieldsMetaData;
    }
    public ParamsMetaData getParamsMetaData() {
        return paramsMetaData;
    }
    public String getSource() {
        return source;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setFieldsMetaData(FieldsMetaData fieldsMetaData) {
        fieldsMetaData.setParent(this);
        this.fieldsMetaData = fieldsMetaData;
    }

    public void setParamsMetaData(ParamsMetaData paramsMetaData) {
        paramsMetaData.setParent(this);
        this.paramsMetaData = paramsMetaData;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Class getObjectClass() {
        return objectClass;
    }
    public void setObjectClass(Class objectClass) {
        this.objectClass = objectClass;
    }
}
