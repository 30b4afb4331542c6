/*
 * URL class loader that, when built with isSecure true, gives the code it loads only property-read
 * and socket-connect permissions for any name or host. Otherwise it uses the superclass
 * permissions.
 */
package jrun.ejb;

import java.net.SocketPermission;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.PropertyPermission;

import solberel.util.JRunURLClassLoader;

public class EJBClassLoader extends JRunURLClassLoader
{

  Permissions perms;
  boolean secure;


  public EJBClassLoader(URL[] urls, ClassLoader parent, boolean isSecure)
  {
    super(urls, parent);

    perms = new Permissions();
    perms.add(new PropertyPermission("*","read"));
    perms.add(new SocketPermission("*","connect"));
    
    secure = isSecure;
  }

  protected PermissionCollection getPermissions(CodeSource cs) {
          // The same Permissions object is returned for every code source.
          if(secure)
                  return perms;
          return super.getPermissions(cs);
  }

}
