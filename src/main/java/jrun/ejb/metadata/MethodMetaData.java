/*
 * Extends AbstractMethodMetaData with two plain string properties, a description and an EJB name,
 * each with a getter and a setter.
 */
package jrun.ejb.metadata;

public class MethodMetaData extends AbstractMethodMetaData {
    
    private String description;
    private String ejbName;
    
    public MethodMetaData() {
    }

    public String getDescription() {
        return description;
    }

    public String getEJBName() {
        return ejbName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEJBName(String ejbName) {
        this.ejbName = ejbName;
    }

}
