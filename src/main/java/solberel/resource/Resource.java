package solberel.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;

/**
 * A file or folder that a resource manager found.
 */
public interface Resource
{
    /** The path of the resource in the file system. */
    public String getRealPath();

    /** A URL whose connection reads the resource; a folder's URL ends in '/'. */
    public URL getURL() throws Exception;

    /** The content, or null for a folder. */
    public InputStream getInputStream() throws IOException;

    /** The names in a folder, each subfolder's followed by '/', or null for a file. */
    public Collection getCollectionMembers();
}
