/*
 * Builds an InitialContext that carries the local server identity whenever system properties
 * require authenticated naming.
 */
package jrun.naming;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import solberel.kernel.JRun;
import solberel.kernel.security.JRunIdentityService;
import solberel.kernel.security.SecurityIdentityItfc;

public class JndiSecurityHelper
{

   public static SecurityIdentityItfc getServerIdentityPriveleged()
   {
      SecurityIdentityItfc _identity =null;
      _identity = (SecurityIdentityItfc)
      AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
	return JRunIdentityService.getLocalServerIdentity();
      }
    });

      return _identity;
   }

   public static Context getInitialContext(Hashtable env) throws NamingException
    {
        Context _ictx =null;
        Hashtable _props = null;
        SecurityIdentityItfc _identity = null;

        if (hasToUseServerIdentity())
        {
            _identity = JRunIdentityService.getLocalServerIdentity();
        }

        if (env == null)
        {
            _props = new Hashtable();
        }
        else
        {
            // Cloned so the entries added below never alter the caller's table.
            _props = (Hashtable) env.clone();
        }

        // The identity and the JRun factory are set only inside a named server that has an
        // identity; otherwise the caller's factory setting stands.
        if (JRun.getServerName() != null && _identity!=null)
        {
            _props.put("jrun.naming.security.ServerIdentity",_identity);
            _props.put(Context.INITIAL_CONTEXT_FACTORY,"jrun.naming.JRunContextFactory");
        }

        if (_props.size() > 0)
        {
            _ictx = new InitialContext(_props);
        }
        else
        {
            _ictx = new InitialContext();
        }


        return _ictx;
    }

   public static boolean hasToUseServerIdentity()
   {
      boolean _retVal = false;

      // With neither property set, the defaults give false. Setting
      // jrun.security.guestAcceccAllowed to false, or jrun.naming.authorization to true, in any
      // letter case, gives true.
      if (System.getProperty("jrun.security.guestAcceccAllowed", "true").equalsIgnoreCase("false")
          || System.getProperty("jrun.naming.authorization", "false").equalsIgnoreCase("true"))
      {
         _retVal = true;
      }

      return _retVal;
   }
}
