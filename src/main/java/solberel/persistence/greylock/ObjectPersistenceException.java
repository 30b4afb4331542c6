package solberel.persistence.greylock;

/**
 * Failure of an operation on one instance, named by its id and type name.
 */
public class ObjectPersistenceException extends DBException {

    public ObjectPersistenceException() {
        super();
    }

    /**
     * For id "42" and type "Order" the message is "Instance 42 of type Order".
     */
    public ObjectPersistenceException(String id, String typeName) {
        super("Instance " + id + " of type " + typeName);
    }

    /**
     * Same message, with the cause kept.
     */
    public ObjectPersistenceException(String id, String typeName, Throwable cause) {
        super("Instance " + id + " of type " + typeName, cause);
    }
}
