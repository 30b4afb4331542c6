package solberel.persistence.greylock;

/**
 * A property was given a value of another type than its definition.
 */
public class WrongTypeException extends InvalidPropertyException {

    private String _invalidPropertyTypeName;

    /**
     * No message; the type name is attached afterwards through the setter, when known.
     */
    public WrongTypeException() {
        super();
    }

    public void setInvalidPropertyTypeName(String invalidPropertyTypeName) {
        _invalidPropertyTypeName = invalidPropertyTypeName;
    }
}
