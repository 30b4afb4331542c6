package solberel.xml;

import java.io.IOException;
import java.net.URL;

/**
 * Thrown when a metadata document cannot be written to its location.
 */
public class MetaDataExportIOException extends MetaDataException {

    public String location;

    public MetaDataExportIOException(IOException e, URL location) {
        super(e);
        this.location = String.valueOf(location);
    }
}
