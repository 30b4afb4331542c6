/*
 * Variable description that can take its name from a tag attribute: once filterVariables stores
 * that attribute's value through setAttributeVarName, getVarName returns it instead of the
 * declared name.
 */
package jrun.jsp.runtime;

import javax.servlet.jsp.tagext.VariableInfo;

public class JSTVariableInfo  extends VariableInfo
{
    private String attrName;
    private String attributeVarName;
   
    public JSTVariableInfo(String varName, String attrName, 
                           String className, boolean isNewVar,
                           int scope) {
        super(varName, className, isNewVar, scope);
        this.attrName = attrName;
    }

   
    public String getVarName() {
        if (attributeVarName == null)
            return super.getVarName();
        else
            return attributeVarName;
    }

    public String getAttributeName() {
        return attrName;
    }

    public void setAttributeVarName( String attributeVarName) {
        this.attributeVarName = attributeVarName;
    }
}
