package jrun.naming;

import java.io.Serializable;

/**
 * Interface that is implemented by all bindings
 * stored under the secured context.
 */
public interface SecureBinding extends Serializable {

   /**
    * Set the providerURL for this object
    * @param providerURL the location of the providerURL
    */
   public void setProviderURL(String providerURL);

   /**
    * Set the security id for this binding. This will be
    * used to determine if a security check is required.
    * @param securityID the securityID required for an access
    * to this binding
    */
   public void setSecurityID(Object securityID);
}
