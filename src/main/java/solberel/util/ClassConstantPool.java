/*
 * Parses the constant pool of a class-file stream, keeping every UTF-8 string by its slot number
 * and the name index of every class entry, then resolves those indexes to names once the whole
 * pool has been read. read must run first, with the stream positioned at the pool count, because
 * entries stays null until then and getEntries, getEntry, size and toString all use it. getUtf8
 * looks up a UTF-8 slot directly by its pool number.
 */
package solberel.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

class ClassConstantPool {
    /**
     * Maps a pool slot number, boxed as an Integer, to the UTF-8 string stored there; read fills
     * it.
     */
    private HashMap utf8 = new HashMap();
    /**
     * Class names in the order their class entries appear in the pool, so position 0 is the first
     * class entry, not pool slot 0.
     */
    private String[] entries;
    /**
     * Current pool slot during read; it starts at 1 because slot 0 has no entry in the stream.
     */
    private int index;

    private static final int CONSTANT_Utf8 = 1;
    private static final int CONSTANT_Integer = 3;
    private static final int CONSTANT_Float = 4;
    private static final int CONSTANT_Long = 5;
    private static final int CONSTANT_Double = 6;
    private static final int CONSTANT_Class = 7;
    private static final int CONSTANT_String = 8;
    private static final int CONSTANT_FieldRef = 9;
    private static final int CONSTANT_MethodRef = 10;
    private static final int CONSTANT_InterfaceMethodRef = 11;
    private static final int CONSTANT_NameAndType = 12;
    private static final int CONSTANT_MethodHandle = 15;
    private static final int CONSTANT_MethodType = 16;
    private static final int CONSTANT_Dynamic = 17;
    private static final int CONSTANT_InvokeDynamic = 18;

    public ClassConstantPool() {
    }

    public void read(DataInputStream classStream) throws IOException {
        // The stored count is one more than the number of slots, so a count of 5 means slots 1 to
        // 4.
        int numEntries = classStream.readUnsignedShort();
        int ccLen = 0;
        // Name indexes of class entries; numEntries is a safe size because there can never be more
        // class entries than slots.
        int[] cc = new int[numEntries];
        for (index = 1; index < numEntries; ) {
            int cpTag = classStream.readUnsignedByte();
            switch(cpTag) {
            case CONSTANT_Utf8: {
                // readUTF reads a two-byte length followed by modified UTF-8 bytes, which is the
                // layout of a class-file Utf8 entry.
                String value = classStream.readUTF();
                utf8.put(new Integer(index), value);
                index++;
                break;
            }
            // This case and the ones after it, apart from Class, read each entry's payload only to
            // move the stream past it, and the values are dropped.
            case CONSTANT_Integer:  {
                int value = classStream.readInt();
                index++;
                break;
            }
            case CONSTANT_Float:  {
                float value = classStream.readFloat();
                index++;
                break;
            }
            case CONSTANT_Long:  {
                // long and double entries occupy two constant pool slots
                long lvalue = classStream.readLong();
                index+=2;
                break;
            }
            case CONSTANT_Double:  {
                double dvalue = classStream.readDouble();
                index+=2;
                break;
            }
            case CONSTANT_Class:  {
                int value = classStream.readUnsignedShort();

                // Only the name index is kept, because the Utf8 entry it points to may come later
                // in the pool; it is resolved after the loop.
                cc[ccLen] = value;
                ccLen++;
                index++;
                break;
            }
            case CONSTANT_String: {
                int value = classStream.readUnsignedShort();
                index++;
                break;
            }
            case CONSTANT_FieldRef: {
                int classIndex = classStream.readUnsignedShort();
                int nameIndex = classStream.readUnsignedShort();
                index++;
                break;
            }
            case CONSTANT_MethodRef: {
                int classIndex = classStream.readUnsignedShort();
                int nameIndex = classStream.readUnsignedShort();
                index++;
                break;
            }
            case CONSTANT_InterfaceMethodRef: {
                int classIndex = classStream.readUnsignedShort();
                int nameIndex = classStream.readUnsignedShort();
                index++;
                break;
            }
            case CONSTANT_NameAndType: {
                int nameIndex = classStream.readUnsignedShort();
                int descriptorIndex = classStream.readUnsignedShort();
                index++;
                break;
            }
            case CONSTANT_MethodHandle: {
                // A method handle entry is one kind byte followed by a two-byte reference index,
                // three bytes in all.
                int referenceKind = classStream.readUnsignedByte();
                int referenceIndex = classStream.readUnsignedShort();
                index++;
                break;
            }
            case CONSTANT_MethodType: {
                int descriptorIndex = classStream.readUnsignedShort();
                index++;
                break;
            }
            // Both tags share one layout of two two-byte indexes, so they fall through to the same
            // read.
            case CONSTANT_Dynamic:
            case CONSTANT_InvokeDynamic: {
                int bootstrapIndex = classStream.readUnsignedShort();
                int nameAndTypeIndex = classStream.readUnsignedShort();
                index++;
                break;
            }
            default: {
                // An unknown tag gives no entry length, so the stream cannot be resynchronised and
                // parsing stops.
                throw new ClassFormatError("Invalid Constant Pool entry Type " + cpTag);
            }
            }
        }
        entries = new String[ccLen];
        // If a class entry's name index does not point at a Utf8 slot, its name comes back null.
        for (int i = 0; i < ccLen; i++) {
            entries[i] = (String)utf8.get(new Integer(cc[i]));
        }
    }

    public String[] getEntries() {
        return entries;
    }
    
     /**
      * Takes a position among the class entries, not a pool slot; an index outside 0 to size()-1
      * throws ArrayIndexOutOfBoundsException.
      */
     public String getEntry(int i) {
        return entries[i];
     }

    /**
     * Takes a pool slot number and returns null when that slot does not hold a UTF-8 entry.
     */
    public String getUtf8(int i) {
        return (String)utf8.get(new Integer(i));
    }

    public int size() {
        return entries.length;
    }

    public String toString() {
        // Produces one line per class entry, such as "[0] = name", after a leading newline.
        StringBuffer sb = new StringBuffer("\n");
        int size = entries.length;
        for (int i = 0; i < size; i++) {
            sb.append("[" + i + "] = "  + (getEntry(i)) + "\n");
        }

        return sb.toString();
    }
}
