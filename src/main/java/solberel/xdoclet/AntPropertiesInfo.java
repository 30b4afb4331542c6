/*
 * Collects name/value pairs into a Properties object that callers get back through getProperties.
 */
package solberel.xdoclet;

import java.util.Properties;

public class AntPropertiesInfo {
    private Properties m_props = new Properties();

    public void set(String strName, String strValue) {
	m_props.setProperty(strName, strValue);
    }

    public Properties getProperties() {
	return m_props;
    }
}
