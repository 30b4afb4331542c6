/*
 * Resolves and caches reflective Field arrays for persistent classes. A static map keyed by Class
 * holds one array per class: getPersistentFields(Class, Class) fills it lazily from ClassUtil, and
 * setPersistentFields installs an array once and afterwards rejects any different array. The three
 * iterator-driven methods parse each name through getField, which strips an optional ":usage"
 * suffix and ".subField" part, requires a non-static field, and appends the sub-field and usage to
 * the caller's lists in step with the returned array.
 */
package solberel.persistence;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import solberel.util.ClassUtil;

/**
 * Class <code>FieldManager</code>
 */
public final class FieldManager {
    /**
     * Shared by every thread; only the two synchronized static methods read or write it.
     */
    private final static Map fields = new HashMap();

    private FieldManager() {
    }

    public synchronized static Field[] getPersistentFields(Class cls,
            Class superClass) {
        // On a hit every caller receives the same array instance.
        Field[] persistentFields = (Field[]) fields.get(cls);
        if (persistentFields == null) {
            persistentFields = ClassUtil.getFields(cls, superClass, false, true);
            fields.put(cls, persistentFields);
        }

        return persistentFields;
    }

    public synchronized static void setPersistentFields(Class cls,
            Field[] persistentFields) {
        Field[] tmpFields = (Field[]) fields.get(cls);
        if (tmpFields != null) {
            // Re-setting is accepted only when the arrays hold equal fields in the same order; any
            // difference throws IllegalStateException.
            if (persistentFields.length != tmpFields.length) {
                throw new IllegalStateException("FieldManager.fieldsAlreadySet");
            }

            int i = persistentFields.length;
            while (i-- > 0) {
                if (persistentFields[i].equals(tmpFields[i])) {
                    continue;
                }

                throw new IllegalStateException("FieldManager.fieldsAlreadySet");
            }
        } else {
            // Accessibility is granted only when the array is first installed here.
            AccessibleObject.setAccessible(persistentFields, true);
            fields.put(cls, persistentFields);
        }
    }

    private static Field getField(Class cls, String fieldName, ArrayList subFields, ArrayList usages) {
        // get field
        String usage = "IN";
        // The usage suffix is split off before the sub-field, so for "address.city:OUT" usage
        // becomes "OUT", then subField "city" and fieldName "address". A trailing ":" keeps usage
        // "IN", and a trailing "." leaves subField null.
        int index = fieldName.indexOf(':');
        if (index >= 0) {
            // parse usage
            if (index + 1 < fieldName.length()) {
                usage = fieldName.substring(index + 1);
            }

            fieldName = fieldName.substring(0, index);
        }

        String subField = null;
        index = fieldName.indexOf('.');
        if (index >= 0) {
            // get sub field
            if (index + 1 < fieldName.length()) {
                subField = fieldName.substring(index + 1);
            }

            fieldName = fieldName.substring(0, index);
        }

        Field field = ClassUtil.getField(cls, fieldName);
        if (field == null) {
            throw new IllegalStateException("FieldManager.fieldNotFound " + fieldName +
                " in class " + cls.getName());
        }

        // Static fields are rejected because they belong to the class, not to the stored instance.
        if (Modifier.isStatic(field.getModifiers())) {
            throw new IllegalStateException("FieldManager.cannotPersist " + fieldName +
                " in class " + cls.getName());
        }

        // all good, return the sub-field and usage
        if (subFields != null) {
            // null is added when there is no sub-field, so index i in subFields always matches
            // field i of the returned array.
            subFields.add(subField);
        }

        if (usages != null) {
            // Checked without regard to case but stored as written, so "out" is kept as "out".
            if (!("IN".equalsIgnoreCase(usage) ||
                    "OUT".equalsIgnoreCase(usage) ||
                    "INOUT".equalsIgnoreCase(usage))) {
                throw new IllegalStateException("FieldManager.usage");
            }

            usages.add(usage);
        }

        return field;
    }

    /**
     * Each element must be a String name; the returned array keeps the iterator's order and is
     * made accessible before it is returned.
     */
    public static Field[] getFields(Class cls, Iterator it, ArrayList subFields, ArrayList usages) {
        ArrayList fields = new ArrayList();
        while (it.hasNext()) {
            String fieldName = (String) it.next();
            Field field = FieldManager.getField(cls, fieldName, subFields, usages);

            // add to list of fields
            fields.add(field);
        }

        Field[] f = (Field[]) fields.toArray(new Field[fields.size()]);
        AccessibleObject.setAccessible(f, true);
        return f;
    }

    /**
     * Same as getFields, except each element is a ParamMetaData whose name is parsed.
     */
    public static Field[] getParams(Class cls, Iterator it, ArrayList subFields, ArrayList usages) {
        ArrayList fields = new ArrayList();
        while (it.hasNext()) {
            ParamMetaData paramMD = (ParamMetaData) it.next();
            String fieldName = paramMD.getName();
            Field field = FieldManager.getField(cls, fieldName, subFields, usages);

            // add to list of fields
            fields.add(field);
        }

        Field[] f = (Field[]) fields.toArray(new Field[fields.size()]);
        AccessibleObject.setAccessible(f, true);
        return f;
    }

    /**
     * Same as getFields, except each element is a PersistentField whose name is parsed.
     */
    public static Field[] getPersistentFields(Class cls, Iterator it, ArrayList subFields, ArrayList usages) {
        ArrayList fields = new ArrayList();
        while (it.hasNext()) {
            PersistentField pf = (PersistentField) it.next();
            String fieldName = pf.getName();
            Field field = FieldManager.getField(cls, fieldName, subFields, usages);

            // add to list of fields
            fields.add(field);
        }

        Field[] f = (Field[]) fields.toArray(new Field[fields.size()]);
        AccessibleObject.setAccessible(f, true);
        return f;
    }
}
