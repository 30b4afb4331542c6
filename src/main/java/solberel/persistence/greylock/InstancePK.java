/*
 * Identifies an instance by type name and instance name, combined into one key string
 * typeName|instanceName. That string drives equality, hashing and toString, and can be parsed back
 * into both parts.
 */
package solberel.persistence.greylock;

import java.io.Serializable;

public class InstancePK implements Serializable {

    protected String typeName;
    protected String instanceName;
    protected String pk;


    public InstancePK(String typeName, String instanceName) throws InvalidInstancePKException {
        if (typeName == null || instanceName == null)
            throw new InvalidInstancePKException(instanceName, typeName);

        this.typeName = typeName;
        this.instanceName = instanceName;
        // Example: type Order and instance 42 give the key Order|42.
        this.pk = typeName + "|" + instanceName;
    }

    /**
     * Splits at the first | so a|b|c gives type a and instance b|c; instance names may contain the
     * separator, but type names must not.
     */
    public InstancePK(String pk) throws InvalidInstancePKException {
        
        if (pk == null)
            throw new InvalidInstancePKException(pk);
            
        this.pk = pk;
        int index = pk.indexOf("|");
        typeName = pk.substring(0, index);
        instanceName = pk.substring(index + 1, pk.length());
    }

    public String getTypeName() {
        return this.typeName;
    }

    public String getInstanceName() {
        return this.instanceName;
    }

    public String getPk() {
        return this.pk;
    }

    public String toString() {
        return getPk();
    }

    public int hashCode() {
        return getPk().hashCode();
    }

    /**
     * Two keys are equal exactly when their combined strings match, so a key built from parts
     * equals one parsed from the same string.
     */
    public boolean equals(Object obj) {
        return (obj instanceof InstancePK) && getPk().equals(((InstancePK) obj).getPk());
    }


    /**
     * Only the fields set by the constructor that was used hold values; the others stay null.
     */
    public class InvalidInstancePKException extends Exception {

        private String _instanceName;
        private String _typeName;
        private String pk;
     
       public InvalidInstancePKException(String instanceName, String typeName) {
           _instanceName = instanceName;
           _typeName = typeName;
       }

       public InvalidInstancePKException(String key) {
           pk = key;
       }


       public String getPk() {
           return pk;
       }

       public String getInstanceName() {
           return _instanceName;
       }
       public String getTypeName() {
           return _typeName;
       }
   }
}
