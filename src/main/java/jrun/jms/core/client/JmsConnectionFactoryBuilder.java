/*
 * Rebuilds a queue or topic connection factory from a JNDI Reference when a naming lookup resolves
 * it. Every address in the Reference is copied into one property table. Addresses whose type
 * begins with jndi-props go, with the prefix stripped, into a nested table that is stored under
 * the key jndi-props. The two security addresses are turned from bytes back into objects, and the
 * rest are copied as they are. The Reference's class name then picks which factory to construct,
 * using the serverClass address content as its name.
 */
package jrun.jms.core.client;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import solberel.util.ObjectUtil;
import solberel.util.RB;

public class JmsConnectionFactoryBuilder implements ObjectFactory
{
    public Object getObjectInstance(
        Object obj, 
        Name name, 
        Context context, 
        Hashtable env
    ) throws Exception
    {
        Object result = null;
        // Any input that is not a Reference, null included, falls through to the
        // IllegalArgumentException at the end.
        if(obj != null && obj instanceof Reference)
        {
            // Create a Reference instance from the generic "obj" object.
            Reference ref = (Reference)obj;

            // Get the class name from which to instantiate.
            String className = ref.getClassName();
            // Get the server class reference address
            StringRefAddr serverClass = (StringRefAddr)ref.get("serverClass");

            // Throw an exception if ref object invalid
            if(className == null)
                throw new Exception(RB.getString(this, "jms.cfbuilder.InvalidObject"));
            
            Hashtable jndiProps = new Hashtable();
            Hashtable props = new Hashtable();
            Enumeration iter = ref.getAll();
            while (iter.hasMoreElements()) {
            	RefAddr addr = (RefAddr)iter.nextElement();
            	String strName = addr.getType();
            	if (strName.startsWith("jndi-props"))
            	{
            		// Strips the prefix, so an address typed jndi-propsjava.naming.factory.initial
            		// is stored under the key java.naming.factory.initial.
            		String strPropName = strName.substring("jndi-props".length());
            		jndiProps.put(strPropName, addr.getContent());
            	} 
            	else if 
            		(strName.equals("jrun.naming.security.ContextId") 
            					|| strName.equals("jrun.naming.security.ServerIdentity"))
            	{
            		try {
						byte[] _stream = (byte[])((BinaryRefAddr)addr).getContent();
						props.put(strName, ObjectUtil.deserialize(_stream));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
            	}
            	else
            	{
            		props.put(strName, addr.getContent());
            	}
            }
            // The nested table is always added, even when no address carried the prefix.
            props.put("jndi-props", jndiProps);
            
            // Only these two exact class names are accepted; any other name, a subclass name
            // included, ends in the CannotCreate exception.
            if (className.equals(JmsQueueConnectionFactory.class.getName()))
            {
                result = new JmsQueueConnectionFactory(
                    (String)serverClass.getContent(),
                    props
                );
            }
            else if(className.equals(JmsTopicConnectionFactory.class.getName()))
            {
                result = new JmsTopicConnectionFactory(
                    (String)serverClass.getContent(), 
                    props
                );
            }
            else
                throw new Exception(RB.getString(
                    this, 
                    "jms.cfbuilder.CannotCreate", className
                ));
        }
        else throw new IllegalArgumentException(RB.getString(
            this, 
            "jms.cfbuilder.BadObject"
        ));

        return result;
    }
}
