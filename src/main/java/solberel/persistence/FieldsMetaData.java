/*
 * Collects field names in insertion order and hands them back as an iterator of Strings, the
 * element type FieldManager.getFields expects.
 */
package solberel.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * Class <code>FieldsMetaData</code>
 */
public class FieldsMetaData
    extends XMLMetaData {
    private List fields = new ArrayList();

    public void addField(String field) {
        fields.add(field);
    }

    public Iterator getFields() {
        return fields.iterator();
    }
}
