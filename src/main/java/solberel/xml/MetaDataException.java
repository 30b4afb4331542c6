package solberel.xml;

import solberel.util.ExceptionWrapper;
import solberel.util.ReflectionMessageException;

/**
 * Thrown when a metadata document cannot be read, built or written. The message comes from the
 * bundle, filled in from the public fields of the subclass.
 */
public class MetaDataException extends ReflectionMessageException implements ExceptionWrapper {

    private Throwable rootCause;

    public MetaDataException() {
    }

    public MetaDataException(Throwable rootCause) {
        this.rootCause = rootCause;
    }

    public Throwable getRootCause() {
        return rootCause;
    }
}
