package solberel.persistence.greylock;

/**
 * Failure of an operation on one instance; keeps the instance's id and type name.
 */
public class ObjectPersistenceException extends DBException {

    private String _id;
    private String _typeName;

    public ObjectPersistenceException() {
        super();
    }

    public ObjectPersistenceException(String id, String typeName) {
        super("Instance " + id + " of type " + typeName);
        _id = id;
        _typeName = typeName;
    }

    public ObjectPersistenceException(String id, String typeName, Throwable cause) {
        super("Instance " + id + " of type " + typeName, cause);
        _id = id;
        _typeName = typeName;
    }

    public String getId() {
        return _id;
    }

    public String getTypeName() {
        return _typeName;
    }
}
