/*
 * Describes one attribute entry in XML metadata. Its name and type are kept as XML attributes and
 * its value as element text, all through the inherited accessors, and it can hold a list of nested
 * attribute entries searched by name.
 */
package solberel.kernel.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import solberel.xml.XMLMetaData;

/*
 * The attribute meta data.
 *
 */
public class AttributeMetaData extends XMLMetaData implements Serializable {
	
    private static final String NAME_ATTR = "name";
    private static final String TYPE_ATTR = "type";

    ArrayList attributeMetaData;

    //-------------------------------------------------------------------------
    // Construtors
    //-------------------------------------------------------------------------
	
    public AttributeMetaData() {
    }

    public AttributeMetaData(XMLMetaData parent, String name, String type, String value) {
        super(parent);
        setName(name);
        // Type and value are set only when given, so null arguments leave them absent.
        if (type != null) {
            setType(type);
        }
        if (value != null) {
            setText(value);
        }
    }

    //-------------------------------------------------------------------------	
    // Methods
    //-------------------------------------------------------------------------
	 
    public String getName() {
        return getAttribute(NAME_ATTR);
    }

    public void setName(String name) {
        setAttribute(NAME_ATTR, name);
    }
	
    public String getType() {
        return getAttribute(TYPE_ATTR);
    }
	
    public void setType(String type) {
        setAttribute(TYPE_ATTR, type);
    }
	
    public AttributeMetaData getAttributeByName(String name) {
        // The match ignores case and returns the first hit, or null when the list is null or
        // nothing matches.
        if (attributeMetaData != null) {
            Iterator it = attributeMetaData.iterator();
            while (it.hasNext()) {
                AttributeMetaData attr = (AttributeMetaData)it.next();
                if (attr.getName().equalsIgnoreCase(name)) {
                    return attr;
                }
            }
        }
        return null;
    }
	
    public java.util.Iterator getAttributes() {
        // Unlike getAttributeByName, this requires the list to be non-null.
        return attributeMetaData.iterator();
    }

}
