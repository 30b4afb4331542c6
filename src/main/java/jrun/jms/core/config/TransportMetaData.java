package jrun.jms.core.config;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * A transport: its name, the client stub class its connection factories use, and the
 * properties the stub is made with. Properties named jndi-props.NAME give the stub's JNDI
 * environment, NAME being a field of javax.naming.Context such as PROVIDER_URL.
 */
public class TransportMetaData extends XMLMetaData
{
    private String name;
    private String serverClass;
    private List propertyMetaData;

    public TransportMetaData()
    {
    }

    public String getName()
    {
        return name;
    }

    public String getServerClass()
    {
        return serverClass;
    }

    /**
     * Rebuilds the whole environment on each call, so every lookup repeats the scan.
     */
    public String getProperty(String key)
    {
        return (String)getEnvironment().get(key);
    }

    /**
     * Returns the environment of the transport's connection factories.
     */
    public Hashtable getEnvironment()
    {
        Hashtable _env = new Hashtable();
        Hashtable _jndiProps = new Hashtable();
        if (propertyMetaData != null) {
            Iterator _iterator = propertyMetaData.iterator();
            while (_iterator.hasNext()) {
                PropertyMetaData _property = (PropertyMetaData)_iterator.next();
                // Only the prefix is cut, so "jndi-props.PROVIDER_URL" is kept under
                // ".PROVIDER_URL", dot included. Hashtable refuses a null value, so such a
                // property throws. A later duplicate name replaces an earlier one.
                if (_property.getName().startsWith("jndi-props"))
                    _jndiProps.put(_property.getName().substring("jndi-props".length()), _property.getValue());
                else
                    _env.put(_property.getName(), _property.getValue());
            }
        }
        if (!_jndiProps.isEmpty())
            _env.put("jndi-props", _jndiProps);
        return _env;
    }
}
