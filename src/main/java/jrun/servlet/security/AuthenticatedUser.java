/*
 * Serializable record of a logged-in principal, its security context id, its session and the web
 * app's role-reference map. isUserInRole maps a servlet-local role name through that map before
 * asking WebAppSecurity. The WebAppSecurity field is transient: serialization writes the web app
 * name after the default fields. After deserialization, or on first use when the field is null,
 * the object is found again through the JRun MBean server. logoff() clears contextId, after which
 * the user counts as invalid.
 */
package jrun.servlet.security;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.servlet.http.HttpSession;

import solberel.kernel.JRun;
import solberel.util.Trace;

/**
 * This class contains utility methods to be used by applications.
 */
public class AuthenticatedUser implements Serializable 
{
  private String authType;
  private Object contextId;
  private Map    roleLinks;
  private transient WebAppSecurity appSecurity;
  private HttpSession session;
  private Principal principal;
  private String webAppName;

  AuthenticatedUser(Principal p, Object contextId, 
					HttpSession session, 
					WebAppSecurity appSecurity)
  {
      this.principal = p;
      this.contextId = contextId;
      this.session   = session;
      this.appSecurity = appSecurity;
      // Keyed by servlet name; each value maps a role name used by that servlet to the real role
      // name.
      this.roleLinks = appSecurity.getServletRoleRefs();
  }

  /**
   * Get the name of this principal.
   */
  public String getName() {
    return principal.getName();
  }

  /**
   * Get the Principal.
   */
  public Principal getPrincipal() {
      return this.principal;
  }

  protected void setAuthType(String type)
  {
      authType = type;
  }

  public String getAuthType()
  {
      return authType;
  }

  protected Object getContextId() {
    return contextId;
  }

  /**
   * Logout the user
   */
  public void logoff()
  {
    // Finds the transient security object again if it was lost, for example after deserialization.
    if (appSecurity == null)
      findAppSecurity();
    appSecurity.logoff(session, contextId);
    // Clearing contextId makes invalid() true, so from now on isUserInRole and equals return
    // false.
    contextId = null;
  }

  /**
   * This user is no longer valid.
   */
  public boolean invalid()
  {
      return (contextId == null);
  }

  /**
   * Check if this user plays the role given.
   */
  public boolean isUserInRole(String role, String servletName)
  {
      if (invalid())
          return false;

      if (Trace.websecurity) {
          Trace.trace("checking if user " + this.principal + 
                  " accessing " + servletName +
                  " is in role " + role);
      }

      boolean inRole = false;
      String realRole = null;
      // first see if there is a security-role-ref defined for this resource:
      Map roleRefMap = (Map) roleLinks.get(servletName);
      if (roleRefMap != null) {
    	  realRole = (String) roleRefMap.get(role); 
      }
      if (realRole == null)
    	  realRole = role;
      if (appSecurity == null)
		  findAppSecurity();
      
	  try {
          if (realRole != null)
        	  inRole = appSecurity.isPrincipalInRole(this.getPrincipal(), realRole);
	  } catch (Exception e) {
		 // An exception from the role check is logged and counts as not in the role.
		 appSecurity.getLogger().logError(e);
	  }
      
      return inRole;
  }

  public boolean equals(Object o) {
    
    // Two valid users are equal when their principal names match; an invalidated user equals
    // nothing, not even itself.
    if (invalid())
      return false;
    
    boolean rc = false;
    if  (o instanceof AuthenticatedUser) {
      AuthenticatedUser ap = (AuthenticatedUser)o;
      String name = ap.getName();
      if (name != null)
        rc = name.equals(getName());
    }
    return rc;
  }

  public String toString() {
    return "AuthenticatedUser " +  this.principal;
  }
  
  private void writeObject(java.io.ObjectOutputStream out)
     throws IOException 
  {
      out.defaultWriteObject();
      // Writes the current web app's name if the security object is present. Otherwise it writes
      // the name kept from the last deserialization.
      if (appSecurity != null) {
         String name = appSecurity.getWebApp().getName(); 
         out.writeObject (name);
      } else {
         // readObject always expects the web app name
         out.writeObject (webAppName);
      }
  }

  private void readObject(java.io.ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {
      in.defaultReadObject();
      // Read after the default fields to match writeObject. It must be set before findAppSecurity
      // builds its MBean query.
      webAppName = (String) in.readObject();
      findAppSecurity();
  }

  private void findAppSecurity() {
    Set      services = null;
    ObjectInstance service = null;

    try {
        if( JRun.server != null ) {
            // Queries "ServletEngineService.<webAppName>:service=WebAppSecurityService" and uses
            // the first match. Any exception is swallowed, leaving appSecurity unchanged.
            services = JRun.server.queryMBeans(
              new ObjectName("ServletEngineService." + webAppName + ":service="+
              "WebAppSecurityService"), null);
        }
        if( services != null ) {
            Iterator iterator = services.iterator();
            if( iterator.hasNext() ) {
              service = (ObjectInstance)iterator.next();
            }
        }
        if( service != null ) {
            appSecurity = (WebAppSecurity) JRun.server.invoke(service.getObjectName(),
                "getWebAppSecurity",null,null);
        }
    } catch (Exception ex) {
        if (Trace.debug) {
          ex.printStackTrace();
        }
    }
  }
}
