/*
 * Pairs a reflective Field with a name; KeyFactory uses getField to read and write key values.
 */
package solberel.persistence;

import java.lang.reflect.Field;

public interface PersistentField {

    public Field getField();

    public void setField(Field field);

    public String getName();

    public void setName(String name);
}
