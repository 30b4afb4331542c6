/*
 * Axis server factory, chosen through the axis.ServerFactory property set in AxisService.init,
 * that returns the AxisServer which AxisService.start bound under comp/env/AxisServer.
 */
package solberel.axis;

import java.util.Map;

import javax.naming.Context;

import jrun.naming.JndiSecurityHelper;

import org.apache.axis.AxisFault;
import org.apache.axis.server.AxisServer;
import org.apache.axis.server.AxisServerFactory;

public class JRunServerFactory implements AxisServerFactory {
    public AxisServer getServer(Map environment) throws AxisFault {

        try {
            Thread.currentThread().getContextClassLoader();
            Context enc = (Context)JndiSecurityHelper.getInitialContext(null).lookup("comp/env");
            AxisServer axisServer = (AxisServer)enc.lookup("AxisServer");

            return axisServer;

        } catch (Exception e) {
            // Any naming or cast failure, such as a call before start has bound the server,
            // surfaces as an AxisFault with an empty message.
            throw new AxisFault("", e);
        }
    }
}
