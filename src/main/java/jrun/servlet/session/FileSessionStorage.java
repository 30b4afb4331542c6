package jrun.servlet.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import solberel.kernel.JRun;
import solberel.logger.Logger;
import solberel.util.RB;

/**
 * FileSessionStorage implements the SessionStorage
 * interface using files on the disk.
 * <br>
 * The following properties are supported:<br>
 * <sll><li>path - path to directory for storing session files.</li></sll>
 * <br>
 * Session objects are stored under a directory
 * defined by the configuration properties "path". Each session object
 * is stored in a separate file using a "well known" filename pattern.
 */
public class FileSessionStorage 
    implements SessionStorage
{

    /**
     * Always ends with "/" once init has run, because getFilename appends the file name directly
     * to it.
     */
    String path;

    static final public String PREFIX = "jrun-session-";
    static final public String EXT = ".ser";

 // SessionStorage methods

 /**
  * Reads the "path" property and makes sure the directory exists,
  * creating it if needed.
  */
  public void init(Properties props) 
    throws IOException
    {
        path = props.getProperty("path");
        // With no "path" property, session files go into the process's working directory.
        if(path == null)  path = ".";

        // Backslashes become forward slashes, so the trailing-slash check below works for either
        // separator style.
        path = path.replace('\\', '/');   // to be platform independent
        if(!path.endsWith("/")) path += "/";

        File dir = new File(path);
        if(!dir.exists()) {
            boolean rc = dir.mkdirs();
            if(!rc) {
                throw new IOException(RB.getString(this, "FileSessionStorage.ErrorCreatingPath", path));
            } else {
                Logger logger = JRun.getLogger();
                if (logger.isDebugEnabled()) {
                    logger.logDebug(RB.getString(this, "FileSessionStorage.PathCreated", path) );
                }
            }
        }
        // Runs even when the directory was just created; an existing plain file at this path is
        // rejected here.
        if(!dir.isDirectory()) {
            throw new IOException(RB.getString(this, "FileSessionStorage.PathNotADirectory", path));
        }
    }

  /**
   * Called to give the session service an opportunity to clear
   * internal resources, etc.
   */
  public void destroy()
  {
  }

 /**
  * Store a newly created or updated session.
  * @param in is the stream containing the serialized session object.
  * @param len is the length of the stream in bytes.
  */
  public void store(String id, InputStream in, int len)
    throws IOException
    {
        String filename = getFilename(id);

        FileOutputStream out = null;
        try
        {
            // Opening the file empties any earlier contents, so storing an id again replaces its
            // old session.
            out = new FileOutputStream(filename);
            byte[] buf = new byte[2048];
            // Stops when len bytes have been counted or the stream ends, whichever comes first.
            while(len > 0)
            {
                int n = in.read(buf, 0, buf.length);
                if(n <= 0) break;
                out.write(buf, 0, n);
                len -= n;
            }
        }
        finally
        {
            if(out != null) try { out.close(); } catch(Exception ex) {}
        }
    }

 /**
  * Locate and return a serialized session object.
  * @param id is the session id.
  * @return a stream containing the serialized session object.
  */
  public InputStream retrieve(String id)
    throws IOException
    {
        // An exception is thrown is the file is not present, so
        // there is no need to return null in this case.
        return new FileInputStream(getFilename(id));
    }


 /**
  * Remove a session.
  * @param id is the session id.
  */
  public void remove(String id)
    throws IOException
    {
        String filename = getFilename(id);
        File f = new File(filename);
        // The result of delete is ignored, so removing an id with no file raises no error.
        f.delete();
    }

 /**
  * Removed all session entries.
  */
  public void purge() 
    throws Exception
    {
        // Deletes every file ending in EXT in the directory, whether or not its name starts with
        // PREFIX.
        File[] files = new File(path).listFiles();
        if(files == null) return;

        for(int i = 0; i < files.length; i++)
        {
            File f = files[i];
            if(f.getName().endsWith(EXT)) f.delete();
        }
    }

 /**
  * Return the filename for the given session id.
  */
  protected String getFilename(String id)
  {
      // Example: path "/tmp/s/" and id "abc" give "/tmp/s/jrun-session-abc.ser".
      return path + PREFIX + id + EXT;
  }

}
