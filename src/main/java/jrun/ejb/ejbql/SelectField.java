package jrun.ejb.ejbql;

/**
 * Expression for a field selected by name. It has String type and
 * does nothing when visited.
 *
 */

public class SelectField extends ExpressionBase {
    private String fieldName_;

    public SelectField(String fieldName) {
        fieldName_ = fieldName;
    }

    /**
     * Visiting does nothing, so a visitor prints nothing for this field.
     */
    public void accept(Visitor visitor) {
    }

    public String toString() {
        return getFieldName();
    }

    public String getFieldName() {
        return fieldName_;
    }

    /**
     * Always the String type name, whatever the field holds.
     */
    public String getJavaType() {
        return "java.lang.String";
    }

    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof SelectField) {
            SelectField otherField = (SelectField)other;
            equal = (getFieldName().equals(otherField.getFieldName()));
        }
        return equal;
    }

}
