package solberel.persistence.greylock;

/**
 * Base class for members of the class <code>InvalidPropertyException</code>.
 * Stores the properties name and type.
 *
 */
public abstract class InvalidPropertyException
extends ObjectPersistenceException {

/**
 * The name of the property being operated on.
 */
private String _propertyName;

/** The name of the Type of the property being operated on */
private String _propertyTypeName;


/**
 * Construct default instance
 */
public InvalidPropertyException() {
    // Leaves both property fields null until the setters are called.
    super();
}

/**
 * Construct an InvalidPropertyException with the <code>id</code> of the
 * object that was being operated on, the <code>typeName</code>, the
 * <code>propertyName</code>, and the <code>propertyTypeName</code>.
 */
public InvalidPropertyException(String id, String typeName,
    String propertyName, String propertyTypeName) {

    // id and typeName go to ObjectPersistenceException; only the two property fields are kept
    // here.
    super(id, typeName);
    _propertyName = propertyName;
    _propertyTypeName = propertyTypeName;
}

/**
 * Construct an InvalidPropertyException with the <code>id</code> of the
 * object that was being operated on, the <code>typeName</code>, the
 * <code>propertyName</code>, and the <code>propertyTypeName</code>
 * and the <code>cause</code> of the exception.
 */
public InvalidPropertyException(String id, String typeName,
    String propertyName, String propertyTypeName, Throwable cause) {

    // Same as above, with the cause also passed to the superclass.
    super(id, typeName, cause);
    _propertyName = propertyName;
    _propertyTypeName = propertyTypeName;
}

/**
 * Return the name of the property being operated on.
 */
public String getPropertyName() {
    return _propertyName;
}

/**
 * Return the type name of the property being operated on.
 */
public String getPropertyTypeName() {
    return _propertyTypeName;
}

/**
 * Set the name of the property being operated on.
 */
public void setPropertyName(String propertyName) {
    // The setters let a caller fill in the property after construction, for example after the
    // no-argument constructor.
    _propertyName = propertyName;
}

/**
 * Set the type name of the property being operated on.
 */
public void setPropertyTypeName(String propertyTypeName) {
    _propertyTypeName = propertyTypeName;
}

}
