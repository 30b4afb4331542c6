/*
 * Sets a field by reflection: for a primitive field type it unboxes the value, and for null it
 * writes a default, since Field.set with null on a primitive field throws
 * IllegalArgumentException. The defaults are false, zero, and a space for char. The wrapper must
 * match the field type exactly, so an Integer given for a long field fails with
 * ClassCastException.
 */
package solberel.persistence;

import java.lang.reflect.Field;

public class FieldUtil {
    public static void set(Field field, Object o, Object val)
        throws IllegalAccessException {
        Class cls = field.getType();

        if (cls.equals(Boolean.TYPE)) {
            if (val != null) {
                field.setBoolean(o, ((Boolean) val).booleanValue());
            } else {
                field.setBoolean(o, false);
            }
        } else if (cls.equals(Byte.TYPE)) {
            if (val != null) {
                field.setByte(o, ((Byte) val).byteValue());
            } else {
                field.setByte(o, (byte) 0);
            }
        } else if (cls.equals(Character.TYPE)) {
            if (val != null) {
                field.setChar(o, ((Character) val).charValue());
            } else {
                // The char default is a space, not the zero character.
                field.setChar(o, ' ');
            }
        } else if (cls.equals(Float.TYPE)) {
            if (val != null) {
                field.setFloat(o, ((Float) val).floatValue());
            } else {
                field.setFloat(o, (float) 0);
            }
        } else if (cls.equals(Double.TYPE)) {
            if (val != null) {
                field.setDouble(o, ((Double) val).doubleValue());
            } else {
                field.setDouble(o, (double) 0);
            }
        } else if (cls.equals(Integer.TYPE)) {
            if (val != null) {
                field.setInt(o, ((Integer) val).intValue());
            } else {
                field.setInt(o, 0);
            }
        } else if (cls.equals(Long.TYPE)) {
            if (val != null) {
                field.setLong(o, ((Long) val).longValue());
            } else {
                field.setLong(o, (long) 0);
            }
        } else if (cls.equals(Short.TYPE)) {
            if (val != null) {
                field.setShort(o, ((Short) val).shortValue());
            } else {
                field.setShort(o, (short) 0);
            }
        } else {
            // Reference-type fields, including wrapper types, receive val as is, null included.
            field.set(o, val);
        }
    }
}
