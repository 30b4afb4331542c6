/*
 * JNDI object factory that turns a bound AxisServerReference back into the AxisServer instance it
 * holds.
 */
package solberel.axis;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class AxisServerObjectFactory implements ObjectFactory {
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
        Object result = null;
        try {
            AxisServerReference reference = (AxisServerReference)obj;
            result = reference.getServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
}
