/*
 * Describes one service entry in XML metadata: its class and name live in the "class" and "name"
 * XML attributes. It keeps lists of nested service entries and attribute entries, which can be
 * listed or searched by name.
 */
package solberel.kernel.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import solberel.xml.MetaDataException;
import solberel.xml.XMLMetaData;

/*
 * The service meta data.
 *
 */
public class ServiceMetaData extends XMLMetaData implements Serializable {
	
    ArrayList serviceMetaData;
    ArrayList attributeMetaData;

    //-------------------------------------------------------------------------
    // Construtors
    //-------------------------------------------------------------------------
	
    /**
     * Create an empty Service meta data instance.
     */

    public ServiceMetaData() throws MetaDataException {
	}

    /**
     * Create a Service meta data instance.
     */
    public ServiceMetaData(XMLMetaData parent, String className, String name) {
        super(parent);
        setClassName(className);
        setName(name);
        // Only the nested service list is created here; attributeMetaData stays null, so the
        // attribute lookups below need it assigned first.
        serviceMetaData = new ArrayList();
    }

    //-------------------------------------------------------------------------	
    // Methods
    //-------------------------------------------------------------------------
	
    public String getClassName() {
        return getAttribute("class");
    }
	
    public void setClassName(String className) {
        setAttribute("class", className);
    }
	
    public String getName() {
        return getAttribute("name");
    }
	
    public void setName(String name) {
        setAttribute("name", name);
    }
	
    public ServiceMetaData getServiceByName(String name) {
        // Service names match exactly and case-sensitively, while the attribute lookups below
        // ignore case.
        Iterator it = serviceMetaData.iterator();
        while (it.hasNext()) {
            ServiceMetaData service = (ServiceMetaData)it.next();
            if (service.getName().equals(name)) {
                return service;
            }
        }
        return null;
    }

    public AttributeMetaData getAttributeByName(String name) {
        Iterator it = attributeMetaData.iterator();
        while (it.hasNext()) {
            AttributeMetaData attr = (AttributeMetaData)it.next();
            if (attr.getName().equalsIgnoreCase(name)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Collects every case-insensitive match, in list order, into a new list on each call and wraps
     * it read-only; no match gives an empty list.
     */
    public List getAttributesByName(String name) {
        List attributes = new ArrayList();
        Iterator it = attributeMetaData.iterator();
        while (it.hasNext()) {
            AttributeMetaData attr = (AttributeMetaData)it.next();
            if (attr.getName().equalsIgnoreCase(name)) {
                attributes.add(attr);
            }
        }
        return Collections.unmodifiableList(attributes);
    }

    public java.util.Iterator getServices() {
        return serviceMetaData.iterator();
    }

    public java.util.Iterator getAttributes() {
        return attributeMetaData.iterator();
    }
}
