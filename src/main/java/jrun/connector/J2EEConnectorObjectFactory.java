package jrun.connector;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import jrun.naming.JndiSecurityHelper;

import solberel.kernel.JRun;
import solberel.util.RB;

/**
 * Looks up the deployed J2EEConnector for a reference and returns
 * the connection factory it creates.
 */
public final class J2EEConnectorObjectFactory implements ObjectFactory {
	/**
	 * Look up the connector bound under the reference's JNDI name and create its connection factory.
	 */
	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) throws Exception {

		// The reference must carry the connector's JNDI name as the content of its first address.
		// Anything else fails here with a cast or index exception.
		Reference ref = (Reference) obj;
		String jndiName = (String) ref.get(0).getContent();
		JRun.getLogger().logDebug(RB.getString(J2EEConnectorObjectFactory.class, "J2EEConnectorObjectFactory.paramsPassed", name, ref));
		Context thisCtx = JndiSecurityHelper.getInitialContext(null);
		// This looks up the J2EEConnector registered by the factory under its JNDI name. The
		// lookup throws if no connector was deployed with that name.
		J2EEConnector connector = (J2EEConnector) thisCtx.lookup("jrun:service/J2EEConnectorFactory/" + jndiName);
		// A new connection factory is created on every lookup of the reference.
		return connector.createConnectionFactory(jndiName);

	}
}
