package solberel.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import solberel.util.Trace;

/**
 * Append-only record file. Each record is a key length, a data length, the key bytes, then the
 * data bytes. A negative key length marks a removed record, called a hole. The in-memory index
 * maps each key to the offset of its latest record.
 */
public class RandomFileStore implements FileStore {

    protected HashMap index;

    protected File file = null;
    protected File dir = null;
    protected RandomAccessFile dataFile = null;
    /**
     * Counts records that are dead, either removed or replaced by a newer record for the same key.
     */
    protected int nHoles = 0;
    protected String name;

    public RandomFileStore(File dir, String name) throws Exception {
        this.dir = dir;
        this.name = name;
        index = new HashMap();
        file = new File(dir, name);
        if(!file.exists()) {
            file.createNewFile();
        }
        buildIndex();
    }

    public File getDirectory() {
        return dir;
    }

    public String getName() {
        return name;
    }

    public Map getFileIndex() {
        return index;
    }

    public void close() throws Exception {
        if(dataFile != null)
            dataFile.close();
    }

    /**
     * Loads this persistent state from the file (as array of bytes).
     *
     * @param key the key of the state to load.
     * @param object the object that receives the persistent state.
     */
    public void loadFromFile(Object key, PersistentObject object)
        throws Exception {

        synchronized(index) {
            // A key that is not in the index gives a null offset, so the object is deserialized
            // from null.
            Long filePointer = (Long) index.get(key);
            object.deserialize(loadState(filePointer));
            if (Trace.persistence) {
				Trace.trace("Loaded object -> key: " + key +
				            " value: " + object.getObject());
			}
        }
    }

    /**
     * Stores this persistent state in the file.
     *
     * @param key the key of the state.
     * @param object the persisted object.
     */
    public void storeToFile(Object key, PersistentObject object)
        throws Exception {

        synchronized(index) {
            // Rewriting a key leaves its old record in the file as a dead record.
            if(index.containsKey(key)) {
                nHoles++;
            }
            // An OutOfMemoryError closes the file and the write is retried with no limit. If
            // memory never frees up, this loop does not end.
            do {
                try {
                    byte[] data = object.serialize();
                    Long filePointer =
                        (Long) saveState(data, serializeKey(key));
                    // Only index the record if it was written
                    if(filePointer != null) {
                    	index.put(key, filePointer);
                    }
                    if (Trace.persistence) {
						Trace.trace("Stored object -> key: " + key +
						            " value: " + object.getObject());
					}
                    break;
                }
                catch(OutOfMemoryError ex) {
                    // Close the data file and retry the operation
                    if(dataFile != null) {
                        dataFile.close();
                        dataFile = null;
                    }
                }
            }
            while(true);

            // Compacts once dead records are at least as many as live keys. Example: 3 holes and 3
            // keys triggers it.
            if(nHoles >= index.size()) {
                compactDataFile();
            }
        }
    }

    /**
     * Removes this persistent state from the file.
     *
     * @param key the key of the state to remove.
     */
    public void removeFromFile(Object key)
        throws Exception {

        synchronized(index) {
            // The record bytes stay in the file. Only the key-length sign is flipped.
            Long offset = (Long) index.remove(key);
            removeState(offset);
            // Counted even when the key was absent and nothing was marked.
            nHoles++;
            if (Trace.persistence) {
				Trace.trace("Removed object -> key: " + key);
			}
        }
    }

    /*
    * Appends the persistent state as a record to the data file.
    * Format: key length, data length, key, data
    *
    * @param   data      the persistent state.
    * @param   key       the serialized key.
    * @return offset of the new record, or null if nothing was written
    */
    private synchronized Object saveState(byte[] data, byte[] key)
        throws IOException {
        if (data != null && key != null) {
            if(dataFile == null) {
                dataFile = new RandomAccessFile(file, "rw");
            }
            // Writes always go at the end of the file. Earlier records are never overwritten.
            long len = dataFile.length();
            dataFile.seek(len);
            long beginOffset = dataFile.getFilePointer();
            dataFile.writeInt(key.length);
            dataFile.writeInt(data.length);
            dataFile.write(key);
            dataFile.write(data);
            return new Long(beginOffset);
        }
        return null;
    }

    /*
    * Loads a record from the specified offset
    */
    private synchronized byte[] loadState(Long filePointer) throws IOException {
        if(filePointer == null) {
            return null;
        }
        if(dataFile == null) {
            dataFile = new RandomAccessFile(file, "rw");
        }
        long offset = filePointer.longValue();
        dataFile.seek(offset);
        int keyLength = dataFile.readInt();
        int dataLength = dataFile.readInt();
        dataFile.skipBytes(keyLength);
        byte[] data = new byte[dataLength];
        // A single read may return fewer bytes than asked for. Its result is not checked.
        dataFile.read(data);
        return data;
    }

    /**
     * Removes a record from the specified offset
     */
    private synchronized void removeState(Long filePointer) throws Exception {
        if(dataFile == null) {
            dataFile = new RandomAccessFile(file, "rw");
        }
        // Negates the key length to mark the record as a hole
        if(filePointer != null) {
            long offset = filePointer.longValue();
            dataFile.seek(offset);
            int keyLength = dataFile.readInt();
            // A zero key length stays zero and cannot be marked as a hole.
            int newLength = -1 * keyLength;
            dataFile.seek(offset);
            dataFile.writeInt(newLength);
        }
    }

    /**
     * Rewrites the data file without holes and updates the index.
     */
    protected synchronized void compactDataFile() throws Exception {
        if (Trace.persistence) Trace.trace("Compacting data file. Holes : " + nHoles);

        if(dataFile == null) {
            dataFile = new RandomAccessFile(file, "rw");
        }
        File newTmp = File.createTempFile("temp", "dat", dir);
        RandomAccessFile newData = new RandomAccessFile(newTmp, "rw");
        long offset = 0;
        long len = dataFile.length();
        while(offset < len) {
            dataFile.seek(offset);
            int keyLen = dataFile.readInt();
            int dataLen = dataFile.readInt();
            // This is a hole
            if(keyLen < 0) {
                // Skips the record using its absolute length. Example: key length -10 and data
                // length 20 skip 38 bytes.
                offset += (keyLen * -1) + (dataLen) + 4 + 4;
                continue;
            }
            byte[] key = new byte[keyLen];
            dataFile.read(key);
            Object objKey = deserializeKey(key);
            Object offsetInfo = index.get(objKey);
            // Copies a record only if the index points at this record. An earlier record for a
            // rewritten key is not indexed and is dropped.
            if(offsetInfo != null && ((Long)offsetInfo).longValue() == offset) {
                // Map to the new offset
                index.put(objKey, new Long(newData.getFilePointer()));
                // Copy record from this file to the new file
                newData.writeInt(keyLen);
                newData.writeInt(dataLen);
                newData.write(key);
                byte[] data = new byte[dataLen];
                dataFile.read(data);
                newData.write(data);
            }
            // Advance to the next record
            offset += keyLen + dataLen + 4 + 4;
        }
        newData.close();
        dataFile.close();
        dataFile = null;
        // Between this delete and the rename, no data file exists on disk.
        file.delete();
        newTmp.renameTo(new File(dir, name));
        file = new File(dir, name);
        nHoles = 0;
    }

    /**
     * Builds the key index from the data file.
     */
    protected void buildIndex()
        throws Exception
    {
        synchronized(index) {
            if(dataFile == null) {
                dataFile = new RandomAccessFile(file, "rw");
            }
            long len = dataFile.length();
            long offset = 0;
            while(offset < len) {
                dataFile.seek(offset);
                int keyLen = dataFile.readInt();
                int dataLen = dataFile.readInt();
                // A later record for the same key overrides the earlier one, which then counts as
                // a hole.
                if(keyLen >= 0) {
                    byte[] keyBytes = new byte[keyLen];
                    dataFile.read(keyBytes);
                    Object key = deserializeKey(keyBytes);
                    if(index.containsKey(key)) {
                        nHoles++;
                    }
                    index.put(key, new Long(offset));
                }
                else {
                    nHoles++;
                    keyLen *= -1;
                }
                // Advance to the next record
                offset += keyLen + dataLen + 4 + 4;
            }
        }
        if (Trace.persistence) {
			Trace.trace("Index built. Size: " + index.size() + " Holes : " + nHoles);
		}
    }

    /**
     * Serializes an object as array of bytes.
     *
     * @param  key  object to serialize.
     *
     * @return  object as array of bytes.
     */
    public byte[] serializeKey(Object key) throws Exception {
        // A null key serializes to null, and saveState then writes nothing.
        byte[] data = null;
        if(key != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(key);
            oos.flush();
            data = bos.toByteArray();
            oos.close();
            bos.close();
        }
        return data;
    }

    /**
     * De-serializes an object from the byte array.
     *
     * @param  data  serialized data of the object.
     *
     * @return  de-serialized object.
     */
    public Object deserializeKey(byte[] data)
        throws Exception
    {
        // Null data gives a null key.
        Object key = null;
        if(data != null) {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
            key = ois.readObject();
            ois.close();
        }
        return key;
    }
}
