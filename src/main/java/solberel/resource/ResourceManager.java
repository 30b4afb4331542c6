package solberel.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import solberel.util.FileUtils;

/**
 * Finds the resources below a root folder, after the virtual mappings that send some paths to
 * other folders.
 */
public class ResourceManager
{
    private static final ResourceURLStreamHandler handler = new ResourceURLStreamHandler();

    private final File root;
    private Map virtualMappings;

    public ResourceManager(String root)
    {
        File f = new File(root);
        try {
            // Canonical, so it matches the canonical paths getResource compares it with; the
            // absolute path is the fallback when that fails.
            f = f.getCanonicalFile();
        } catch (IOException e) {
            f = f.getAbsoluteFile();
        }
        this.root = f;
    }

    public void setVirtualMappings(Map virtualMappings)
    {
        this.virtualMappings = virtualMappings;
    }

    /**
     * Returns the resource at the path below the root, or at its virtual mapping; null if there is
     * none, or if the path leads out of the root.
     */
    public Resource getResource(String path)
    {
        if (path == null)
            return null;
        String mapped = FileUtils.getVirtualPath(virtualMappings, path);
        // A result equal to the path itself, separators aside, counts as no mapping; a mapped
        // target is looked up as an absolute path.
        if (mapped != null && !mapped.equals(FileUtils.normalizeSeparator(path)))
            return getAbsoluteResource(mapped);
        File f = new File(root, path);
        try {
            // The canonical form resolves "." and ".." and links, so the check below sees where
            // the path really leads.
            f = f.getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
        // The separator keeps a sibling from passing: with root /web, the path ../web2/a becomes
        // /web2/a, which starts with "/web" but not with "/web/".
        if (!f.equals(root) && !f.getPath().startsWith(root.getPath() + File.separator))
            return null;
        // A missing file gives null, as does a path that could not be made canonical.
        return f.exists() ? new FileResource(f) : null;
    }

    /**
     * Returns the resource at a path of the file system, or null if there is none.
     */
    public Resource getAbsoluteResource(String path)
    {
        File f = new File(path);
        // A relative path resolves against the working directory, not the root.
        return f.exists() ? new FileResource(f.getAbsoluteFile()) : null;
    }

    static class FileResource implements Resource
    {
        private final File file;

        FileResource(File file)
        {
            this.file = file;
        }

        public String getRealPath()
        {
            return file.getPath();
        }

        public URL getURL() throws Exception
        {
            String path = file.getPath().replace(File.separatorChar, '/');
            // URL paths use '/', and a folder's path must end in '/' per Resource.getURL.
            if (file.isDirectory() && !path.endsWith("/"))
                path = path + "/";
            // This handler gives a folder no content, where the JDK's file handler would list it.
            return new URL("file", null, 0, path, handler);
        }

        public InputStream getInputStream() throws IOException
        {
            return file.isDirectory() ? null : new FileInputStream(file);
        }

        public Collection getCollectionMembers()
        {
            // Null for a file or for a folder that can't be read; an empty folder gives an empty
            // list.
            String[] names = file.list();
            if (names == null)
                return null;
            List members = new ArrayList(names.length);
            for (int i = 0; i < names.length; i++)
                members.add(new File(file, names[i]).isDirectory() ? names[i] + "/" : names[i]);
            return members;
        }
    }
}
