/*
 * Wraps a Serializable instance and converts it to and from bytes through ObjectUtil; deserialize
 * replaces the wrapped instance rather than updating it.
 */
package solberel.persistence;

import java.io.Serializable;

import solberel.util.ObjectUtil;

public class SerializablePersistentObject extends AbstractPersistentObject {

    public SerializablePersistentObject(Serializable instance) {
        this.instance = instance;
    }

    public byte[] serialize() throws Exception {
        return ObjectUtil.serialize(instance);
    }

    public void deserialize(byte[] data) throws Exception {
        instance = ObjectUtil.deserialize(data);
    }
}
