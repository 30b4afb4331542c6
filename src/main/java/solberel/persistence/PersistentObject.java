package solberel.persistence;

/**
 * Wrapper of a user object
 * add implementation fo different functional
 * strategies ie. can be serial or transactional
 * Implementors must also implement <BR>
 * public boolean equals(Object o) and <BR>
 * public int hashcode() protected.
 */
public interface PersistentObject {

    /**
     * Serializes the object. Could be implemented using specific strategies.
     *
     * @return  the byte representation of the object.
     *
     * @exception  Exception  if the serialization process fails.
     */
    byte[] serialize()
        throws Exception;

    /**
     * Deserializes the object.
     *
     * @param  data  the byte representation of the object.
     *
     * @exception  Exception  if the de-serialization process fails.
     */
    void deserialize(byte[] data)
        throws Exception;

    /**
     * Returns the java object that is being wrapped
     */
    public Object getObject();
    /**
     * Sets the java object that is being wrapped
     */
    public void setObject(Object obj);
}
