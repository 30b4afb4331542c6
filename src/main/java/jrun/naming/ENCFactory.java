/*
 * Contexts are cached in a static HashMap that stays locked during both lookup and creation, so
 * concurrent first requests from the same loader share one instance.
 */
package jrun.naming;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import solberel.iiop.ORBManager;

public final class ENCFactory implements ObjectFactory {
	private static Map encs = new HashMap();
	public ENCFactory() {
	}
	// One naming context per context class loader, created on first request
	public Object getObjectInstance(Object refObj, javax.naming.Name name, Context nameCtx, Hashtable env) throws Exception {
		JRunNamingContext enc = null;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		synchronized (encs) {
		enc = (JRunNamingContext) encs.get(cl);

		if (enc == null) {
			// Adds the shared ORB to the caller's env when it is absent. The env is modified in
			// place and must not be null.
			if (!env.containsKey("java.naming.corba.orb"))
				env.put("java.naming.corba.orb", ORBManager.getORB());
			enc = new JRunNamingContext(env, null, new ContextManager(), (JRunNamingContext) nameCtx);
			// If nameCtx is null or is not a JRunNamingContext, the exception is swallowed and the
			// new context keeps no security ID.
			try {
				JRunNamingContext jrunCtx = (JRunNamingContext) nameCtx;
				enc.setSecurityID(jrunCtx.getSecurityID());
			}
			catch (Exception ne) {
			}
			encs.put(cl, enc);
		}
		}

		return enc;
	}
}
