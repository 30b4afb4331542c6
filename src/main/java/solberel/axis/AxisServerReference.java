/*
 * JNDI Reference that holds a live AxisServer in memory and names AxisServerObjectFactory as the
 * factory that hands it back on lookup.
 */
package solberel.axis;

import javax.naming.Reference;

import org.apache.axis.server.AxisServer;

public class AxisServerReference extends Reference {
    private AxisServer server;
    
    AxisServerReference(AxisServer server) {
        super("org.apache.axis.server.AxisServer", "solberel.axis.AxisServerObjectFactory", null);
        this.server = server;
    }
    
    AxisServer getServer() {
        return server;
    }
}
