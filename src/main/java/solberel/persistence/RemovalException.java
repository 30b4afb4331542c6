package solberel.persistence;

/**
 * &RemovalException is thrown when there was an Error
 * &while removing an object.
 * &It may be a bad bean state or the ejbRemove method
 * &did a flush
 */
public class RemovalException extends Exception {
}
