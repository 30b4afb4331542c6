/*
 * Rebuilds a queue or topic destination from a JNDI Reference during a naming lookup. The name,
 * persistent and dynamic addresses must all be present. Their string contents supply the
 * destination name and two flags, and the Reference's class name picks whether a JmsQueue or a
 * JmsTopic is created.
 */
package jrun.jms.core.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import solberel.util.RB;

public class JmsDestinationFactory implements ObjectFactory
{
    public Object getObjectInstance(Object obj, Name name, Context context,
                                    Hashtable env) throws Exception
    {
        Object result = null;
        if (obj != null && obj instanceof Reference) {
            // Create a Reference instance from the generic "obj" object.
            Reference ref = (Reference) obj;

            // Get the class name from which to instantiate.
            String className = ref.getClassName();

            StringRefAddr nameref = (StringRefAddr) ref.get("name");
            StringRefAddr persistref = (StringRefAddr) ref.get("persistent");
            StringRefAddr dynamicref = (StringRefAddr) ref.get("dynamic");
            // If any one of the three addresses is missing, the lookup stops with NullDestination
            // before the class name is checked.
            if(nameref == null || persistref == null || dynamicref == null)
                throw new Exception(RB.getString(this,
                    "jms.destfactory.NullDestination"));

            String addr = (String)nameref.getContent();
            String persist = (String)persistref.getContent();
            String dynamic = (String)dynamicref.getContent();

            if (className.equals(JmsQueue.class.getName())) {
                JmsQueue queue = new JmsQueue(addr);
                // new Boolean(String) is true only for the text true in any letter case, so values
                // such as yes or 1 give false.
                queue.setPersistent(new Boolean(persist));
                queue.setDynamic(new Boolean(dynamic));
                result = queue;
            } else if(className.equals(JmsTopic.class.getName())) {
                JmsTopic topic = new JmsTopic(addr);
                topic.setPersistent(new Boolean(persist));
                topic.setDynamic(new Boolean(dynamic));
                result = topic;
            } else
                throw new Exception(RB.getString(this,
                    "jms.cfbuilder.CannotCreate", className));
        } else
            throw new IllegalArgumentException(RB.getString(this,
                "jms.cfbuilder.BadObject"));

        return result;
    }

}
