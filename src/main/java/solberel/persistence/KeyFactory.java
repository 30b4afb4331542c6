package solberel.persistence;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import tyrex.services.UUID;
import solberel.util.ClassUtil;
import solberel.util.ObjectUtil;
import solberel.util.RB;
import solberel.util.StringEncoder;
import solberel.util.Trace;

/**
 * Utility class. Creates new keys for EntityBeans. Key may be created for:
 * <ol>
 *   <li>A primary key class
 *   <ol>
 *     <li> with any visibility (public, private, protected, package) fields matching object's pesistent fields.
 *     <li> with NO-ARG constructor.
 *   </ol>
 *   <li>A class specified as primary key mapping.
 * </ol>
 * Note: EntityBeans must implement hashCode and equals methods in the above situations.
 *
 */
public final class KeyFactory {

    /**
     * String separator used to compose key fields.
     */
    public static final String SEPARATOR = "|";

    /**
     * Set only by the constructor. When non-null, the key is this single field's value and
     * keyClass's fields are ignored.
     */
    public PersistentField pkField;

    private Class keyClass;

    private final Field[] objectFields;
    private final Field[] pkFields;
    /**
     * indeces[j] is the position in objectFields of the object field that pkFields[j] copies. Only
     * the first pkFields.length slots are filled.
     */
    private final int[] indeces;

    private boolean unknownKeyClass = false;

    /**
     * Creates a new KeyFactory.
     *
     * @param  keyClass  key class.
     * @param  objectFields persistent fields of the object.
     * @param  pkField primary key field mapping.
     */
    public KeyFactory(Class keyClass, Iterator objectFields, PersistentField pkField) {
        this.keyClass = keyClass;
        this.pkField = pkField;

        List objFieldList = new ArrayList();
        while(objectFields.hasNext()) {
            PersistentField pField = (PersistentField)objectFields.next();
            objFieldList.add(pField.getField());
        }
        this.objectFields = (Field[])objFieldList.toArray(new Field[objFieldList.size()]);

        int limit = this.objectFields.length;
        indeces = new int[limit];

        List pkFieldList = new ArrayList();
        // A key-class field is kept only if an object field has the same name. Key-class fields
        // with no such name are left at their defaults.
        for(int i=0; i<limit; i++) {
            Field field = ClassUtil.getField(this.keyClass, this.objectFields[i].getName());
            if(field != null) {
                indeces[pkFieldList.size()] = i;
                pkFieldList.add(field);
            }
        }

        this.pkFields = (Field[])pkFieldList.toArray(new Field[pkFieldList.size()]);
        AccessibleObject.setAccessible(this.pkFields, true);

        // A key class of Object means the bean declares no real key type, so createKey generates
        // an Integer key instead.
        if(keyClass.getName().equals("java.lang.Object")) {
            unknownKeyClass = true;
        }
    }

    public Class getKeyClass() {
        return keyClass;
    }

    /**
     * Creates a new key from an object instance.
     *
     * @param  object  object that provides values for key fields.
     *
     * @return  new key for the specified EntityBean instance.
     */
    public Object createKey(Object object) throws Exception {
        // Returns null when the key comes out as an empty String, so callers must treat null as
        // "no key".
        Object key = null;
        // If no field mapping, create an instance of the key class
        // and copy the matching object fields into it.
        if(pkField == null) {
            try {
            	// Try to instantiate the class
                key = keyClass.newInstance();
            }
            catch (InstantiationException instantiationException) {
                String message = RB.getString(this, "KeyFactory.MissingNoArgConstructor");
                throw new PersistenceException(message, instantiationException);
            }
            if (null == key) {
            	return null;
            }
            Field[] allFields = objectFields;
            Field[] fields = pkFields;
            int[] indeces = this.indeces;
            // Order does not matter here, since each field is set on its own. The loop runs from
            // the last index down to zero.
            for (int i = fields.length; --i >= 0;) {
				try {
					fields[i].set(key, ObjectUtil.getValue(object, allFields[indeces[i]].getName()));
				} catch (Exception e) {
					if (Trace.persistence)
						Trace.trace("Error setting key field : " + fields[i].getName() + " from object field " + allFields[indeces[i]].getName());
					throw e;
				}
			}
        }
        // Create the key according to the designated field mapping class.
        else {
            // The key is the hash of a fresh UUID string. Distinct UUIDs can still share a hash,
            // so two objects may get the same key. The key is also written back into the object's
            // key field.
            if(unknownKeyClass) {
                String uuid = UUID.create();
                key = new Integer(uuid.hashCode());
                ObjectUtil.setValue(object, key, pkField.getField());
            }
            else {
                key = ObjectUtil.getValue(object, pkField.getField().getName());
            }
        }

        // Test, check for empty String
        if (key != null && key instanceof String && ((String) key).length() == 0) {
            return null;
        }
        return key;
    }

    /**
     * Sets an object's container managed fields.
     *
     * @param  object the object.
     * @param  key the primary key.
     */
    public void setObjectFields(Object object, Object key) throws Exception {
        // Reverse of createKey. Each key field is copied back into the object field it was read
        // from, found through indeces.
        if(pkField == null) {
            for (int i = pkFields.length; --i >= 0;) {
                ObjectUtil.setValue(object, pkFields[i].get(key), objectFields[indeces[i]]);
            }
        }
        else {
            ObjectUtil.setValue(object, key, pkField.getField());
        }
    }

    /**
     * WARNING : This method is not generic.
     * It concatenates primary keys using separator specified in separator variable.
     *
     * @throws Exception
     */
    public String stringfiedKey(Object key) throws Exception {
        if (Trace.persistence) {
			Trace.trace("Stringfying : " + key + " of type " + key.getClass().getName() + " using factory of type : " + keyClass.getName());
		}
		String strKey = new String();
        if(pkField == null && !unknownKeyClass) {
            // Encode every primary key field, each followed by the separator
            for (int i = 0; i < pkFields.length; i++) {
                String encoded = StringEncoder.encode(pkFields[i].get(key).toString());
                strKey += encoded;
                // This test always holds inside the loop, so a separator also follows the last
                // field. deStringfyKey consumes it together with the last field when reading back.
                if (i + 1 <= pkFields.length) {
                    strKey += SEPARATOR;
                }
            }
        }
        else {
            strKey += StringEncoder.encode(key.toString());
        }

        if (Trace.persistence) {
			Trace.trace("Stringfied key is : " + strKey);
		}
		return strKey;
    }

    /**
     * WARNING : this method is not generic. It is supposed that only concatenated
     * primary keys can be destyringfied, in conjunction with the stringfiedKey.
     *
     * @return destringfied key
     *
     * @throws Exception
     */
    public Object deStringfyKey(String key) throws Exception {
        if (Trace.persistence) {
			Trace.trace("Destringfying : " + key + " using factory of type : " + keyClass.getName());
		}
		StringTokenizer tokenizer = new StringTokenizer(key, SEPARATOR);
        int order = 0;
        List values = new ArrayList();
        Object value = null;

        // Only the first token is read for a single mapped field. Its type decides what getObject
        // converts it to.
        if(pkField != null) {
            String decoded = StringEncoder.decode(tokenizer.nextToken());
            String clsName = pkField.getField().getType().getName();
            return getObject(clsName, decoded);
        }
        else if(unknownKeyClass) {
            return Integer.valueOf(StringEncoder.decode(tokenizer.nextToken()));
        }

        // Tokens must come in pkFields order. Separators are returned as tokens so that an empty
        // field still yields an empty value in its own position.
        StringTokenizer fieldTokens = new StringTokenizer(key, SEPARATOR, true);
        while(fieldTokens.hasMoreTokens()) {
            String token = fieldTokens.nextToken();
            if(token.equals(SEPARATOR)) {
                token = "";
            }
            else if(fieldTokens.hasMoreTokens()) {
                fieldTokens.nextToken();
            }
            String decoded = StringEncoder.decode(token);
            String clsName = pkFields[order].getType().getName();
            Object obj = getObject(clsName, decoded);
            values.add(obj);
            order++;
        }

        // Create the primary key and fill its fields in order
        Object obj = null;
        try {
			obj = keyClass.newInstance();
        }
        catch (Exception e) {
        	// Ignore
        }
        if (null == obj) {
            throw new InstantiationException("Unable to create Primary Key");
        }
        for (int i = 0; i < pkFields.length; i++) {
            pkFields[i].set(obj, values.get(i));
        }
        return obj;
    }

    /**
     * Converts text to the wrapper type for the given primitive or wrapper class name. Any other
     * type comes back as the String itself. For char, only the first character is kept, and an
     * empty value throws.
     */
    private Object getObject(String type, String value) {
        Object obj = null;
        if(type.equals(int.class.getName()) ||
           type.equals(Integer.class.getName())) {
            obj = Integer.valueOf(value);
        }
        else if(type.equals(boolean.class.getName()) ||
                type.equals(Boolean.class.getName())) {
            obj = Boolean.valueOf(value);
        }
        else if(type.equals(float.class.getName()) ||
                type.equals(Float.class.getName())) {
            obj = Float.valueOf(value);
        }
        else if(type.equals(double.class.getName()) ||
                type.equals(Double.class.getName())) {
            obj = Double.valueOf(value);
        }
        else if(type.equals(long.class.getName()) ||
                type.equals(Long.class.getName())) {
            obj = Long.valueOf(value);
        }
        else if(type.equals(short.class.getName()) ||
                type.equals(Short.class.getName())) {
            obj = Short.valueOf(value);
        }
        else if(type.equals(byte.class.getName()) ||
                type.equals(Byte.class.getName())) {
            obj = Byte.valueOf(value);
        }
        else if(type.equals(char.class.getName()) ||
                type.equals(Character.class.getName())) {
            obj = new Character(value.charAt(0));
        }
        else {
            obj = value;
        }
        return obj;
    }

    public Class getObjectType() {
        Class objectType = null;
        if(pkField != null) {
            objectType = pkField.getField().getDeclaringClass();
        }
        else {
            // Assumes at least one key field matched, otherwise this throws an index exception.
            objectType = pkFields[0].getDeclaringClass();
        }
        return objectType;
    }
}
