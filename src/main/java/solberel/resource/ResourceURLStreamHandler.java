/*
 * Opens file URLs through a connection bound to the File named by the URL's path.
 * ResourceManager's file resources build their URLs with this handler, so reading them reports
 * folders as having no content.
 */
package solberel.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens file URLs. Unlike the JDK's handler, a folder has no content: its length is -1 and its
 * input stream null.
 */
public class ResourceURLStreamHandler extends URLStreamHandler
{
    public ResourceURLStreamHandler()
    {
    }

    protected URLConnection openConnection(URL u) throws IOException
    {
        return new FileConnection(u);
    }

    static class FileConnection extends URLConnection
    {
        private final File file;

        FileConnection(URL u)
        {
            super(u);
            // The URL's file part is taken as the file system path just as it stands, with no
            // decoding.
            file = new File(u.getFile());
        }

        public void connect()
        {
            // Nothing is opened here; each getter reads the file only when called, so a missing
            // file gives no error until getInputStream.
            connected = true;
        }

        public long getLastModified()
        {
            return file.lastModified();
        }

        public int getContentLength()
        {
            return file.isDirectory() ? -1 : (int) file.length();
        }

        public InputStream getInputStream() throws IOException
        {
            return file.isDirectory() ? null : new FileInputStream(file);
        }
    }
}
