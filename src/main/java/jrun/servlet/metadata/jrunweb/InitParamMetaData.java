package jrun.servlet.metadata.jrunweb;

import java.util.Iterator;
import java.util.Properties;

/**
 * A wrapper for accessing <init-param> element of jrun-web.xml's persistence-config
 */
public class InitParamMetaData extends jrun.servlet.metadata.InitParamMetaData
{
    /**
     * Turns init-params into Properties; a null iterator gives an empty Properties.
     */
    public static Properties convert(Iterator iterator)
    {
        Properties props = new Properties();
        if (iterator != null)
        {
            while (iterator.hasNext())
            {
                // Cast to the base type, so entries of either init-param class are accepted; any
                // other element throws ClassCastException.
                jrun.servlet.metadata.InitParamMetaData param = (jrun.servlet.metadata.InitParamMetaData)iterator.next();
                // Entries lacking a name or a value are skipped, since Properties rejects null
                // keys and values; a repeated name keeps the last value.
                if (param.getParamName() != null && param.getParamValue() != null)
                    props.setProperty(param.getParamName(), param.getParamValue());
            }
        }
        return props;
    }
}
