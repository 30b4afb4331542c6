/*
 * Creates a service MBean in a given MBeanServer and then configures it from a list of
 * AttributeHolder name/value pairs. createService builds the ObjectName, has the server
 * instantiate the class, and passes the instance to initService. initService matches each holder
 * against the MBean's declared attributes and converts the value through convertValue and
 * translateType before calling setAttribute.
 */
package solberel.kernel;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.Hashtable;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;

public class ServiceFactory {

    public static ObjectInstance createService(MBeanServer server,
                                               String serviceName,
                                               String serviceClass,
                                               List attrList)
        throws ServiceException {
        try { 
	    // A bare name such as Logger becomes :service=Logger, and the empty domain before the
	    // colon makes the MBeanServer use its default domain.
	    if(serviceName.indexOf(":service=")==-1) {
	    	serviceName = ":service=" + serviceName;
	    }
            ObjectName serviceObjectName = new ObjectName(serviceName);
            ObjectInstance instance = server.createMBean(serviceClass, serviceObjectName);
            initService(server, instance, attrList);
            return instance;
        } catch (RuntimeErrorException rte) {
            throw new ServiceException("Error in '" + serviceName + "': " + rte.getTargetError());
        } catch (RuntimeMBeanException rmb) {
            throw new ServiceException(rmb.getTargetException());
        } catch (MBeanException mb) {
            throw new ServiceException(mb.getTargetException());
    	} catch (Exception e) {
            System.err.println("ServiceFactory unable to create Service of class " + serviceClass);
            throw new ServiceException(e);
        }
    }

    public static void initService(MBeanServer server, 
        ObjectInstance instance, 
        List attrList) throws Exception {

            // A null list leaves the new MBean with its default attribute values.
            if (attrList != null) {
                MBeanInfo mbeanInfo = server.getMBeanInfo(instance.getObjectName());
                MBeanAttributeInfo[] attributes = mbeanInfo.getAttributes();

                // create lookup table of attribute information
                Hashtable xref = new Hashtable();
                // Keys are lower-cased attribute names, so a holder name finds its attribute only
                // when it is written in lower case, and holders with no match are skipped without
                // error.
                for (int i = 0; i < attributes.length; i++) {
                    xref.put(attributes[i].getName().toLowerCase(), attributes[i]);
                }

                // Set and convert attributes to types expected by MBean
                for (int i = 0; i < attrList.size(); i++) {

                AttributeHolder holder      = (AttributeHolder) attrList.get(i);
                MBeanAttributeInfo info     = (MBeanAttributeInfo) xref.get(holder.getName());

                if (info != null) {
                    Object value = convertValue(info.getType(), holder.getValue());
                    Attribute attrValue = new Attribute(info.getName(), value);

                    server.setAttribute(instance.getObjectName(), attrValue);
                }
            }
        }
    }

    public static Object convertValue(String datatype, Object value) throws Exception {

        Class type = translateType(datatype);
        PropertyEditor editor = PropertyEditorManager.findEditor(type);

        // Strings go through setAsText so text such as true or 42 is parsed, while other objects
        // are given to setValue and read back.
        if (editor != null) {
            if (value instanceof String) {
                editor.setAsText((String)value);
            } else {
                editor.setValue(value);
            }
            value = editor.getValue();
        } else if (type == Character.TYPE && value instanceof String) {
            value = new Character((char) Integer.parseInt((String)value));
        }

        return value;
    }

    public static Class translateType(String datatype) throws Exception {

        Class type;

        // Primitive names need explicit mapping because Class.forName cannot load them, and any
        // other unknown name throws ClassNotFoundException.
        if (datatype.equals("int")) {
            type = Integer.TYPE;
        } else if (datatype.equals("boolean")) {
            type = Boolean.TYPE;
        } else if (datatype.equals("float")) {
            type = Float.TYPE;
        } else if (datatype.equals("double")) {
            type = Double.TYPE;
        } else if (datatype.equals("long")) {
            type = Long.TYPE;
        } else if (datatype.equals("short")) {
            type = Short.TYPE;
        } else if (datatype.equals("byte")) {
            type = Byte.TYPE;
        } else if (datatype.equals("char")) {
            type = Character.TYPE;
        } else {
            type = Class.forName(datatype);
        }
        return type;
    }
}
