package solberel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipFile;

public class FileUtils {

    private static int BUFFER_SIZE = 2048;

    // Converts a potentially unsafe String (will end up in a filesystem)
    // to a safe String. quick and dirty mapping.
    // Replaces '/', '\' and ':' so that neither separators nor
    // drive letters like C:\ survive.
    public static String encode(String unencoded) {
        String encoded = unencoded.replace('/', '_');
        encoded = encoded.replace('\\', '_');
        encoded = encoded.replace(':', '_');
        return encoded;
    }

    public static void copyFile(File fromFile, File toFile)
            throws IOException {

        FileInputStream fileInputStream = new FileInputStream(fromFile);
        FileOutputStream fileOutputStream = new FileOutputStream(toFile);
        int i = 0;
        byte[] bytes = new byte[BUFFER_SIZE];

        // Streams are closed only on success, so an IOException during the copy leaves both open.
        while ((i = fileInputStream.read(bytes)) != -1)
            fileOutputStream.write(bytes, 0, i);

        fileInputStream.close();
        fileOutputStream.close();
    }

    public static int copyDir(File fromDir, File toDir) throws IOException {
        int fileCount = 0;
        File[] fs = fromDir.listFiles();

        // The target is created with all missing parents, and the copy stops with an IOException
        // if creation fails. listFiles() returns null when fromDir is not a readable directory,
        // and the loop below would then throw.
        if (!toDir.exists() && !toDir.mkdirs())
            throw new IOException
                    (RB.getString(FileUtils.class, "FileUtils.DirCreateFailed",
                            toDir.getAbsolutePath()));

        for (int i = 0; i < fs.length; i++) {
            File toFile = new File(toDir, fs[i].getName());
            // Only regular files add to the returned count; directories are recursed into but not
            // counted themselves.
            if (fs[i].isDirectory()) // handle subdirectories
                fileCount += copyDir(fs[i], toFile);
            else {
                fileCount++;
                copyFile(fs[i], toFile);
            }
        }

        return fileCount;
    }

    private static File createTempFile(String fileName, File directory)
            throws IOException {

        File file;
        int index = fileName.lastIndexOf(".");

        // A name whose only dot is at the start, such as ".cfg", is passed whole as the prefix
        // with a default suffix.
        if (index > 0) {
            String suffix = fileName.substring(index, fileName.length());
            file = File.createTempFile(fileName.substring(0, index),
                    suffix, directory);
        } else
            file = File.createTempFile(fileName, null, directory);

        return file;
    }

    public static File[] listRoots() {
        return listRoots(0);
    }

    public static File[] listRoots(long millisTimeout) {
        File[] roots = null;

        Vector v = new Vector();
        long start = System.currentTimeMillis();

        String osname = System.getProperty("os.name").toLowerCase();
        if (osname.startsWith("windows")) {
            for (char i = 'C'; i <= 'Z'; i++) {
                File f = new File(i + ":\\");
                if (f.exists()) {
                    v.addElement(f);
                }
                // The timeout is checked after each drive probe, so one slow drive can still
                // exceed it. A value of 0 means no limit.
                if (millisTimeout > 0 && System.currentTimeMillis() - start > millisTimeout)
                    break;
            }
        } else {
            File f = new File("/");
            v.addElement(f);
        }

        roots = new File[v.size()];
        for (int i = 0; i < roots.length; i++) {
            roots[i] = (File) v.elementAt(i);
        }

        return roots;
    }

    public static File[] listFiles(File path)
            throws SecurityException {

        File[] files = null;
        Vector v = new Vector();

        try {
            // listFiles is looked up reflectively, and File.list() is used when the method is
            // absent. An access or invocation failure returns null, which callers such as
            // deleteDirectory would then dereference.
            Method listFiles = File.class.getMethod("listFiles", null);
            files = (File[]) listFiles.invoke(path, null);
        }
        catch (IllegalAccessException iae) {
            // Don't care
        }
        catch (NoSuchMethodException e) {
            String[] fileList = path.list();
            files = new File[fileList.length];
            for (int i = 0; i < fileList.length; i++) {
                files[i] = new File(path.getAbsolutePath() + File.separator +
                        fileList[i]);
            }
            return files;
        }
        catch (InvocationTargetException ite) {
            // Don't care
        }
        return files;
    }

    public static int deleteDirectory(File directory)
            throws SecurityException {

        if (directory == null) { // Just to be defensive
            return 0;
        }

        if (!directory.isDirectory()) { // Just to be defensive
            return 0;
        }

        // The count includes the directory itself and every file and subdirectory, whether or not
        // delete() succeeds.
        int count = 1;  // 1 means the directory

        File[] contents = listFiles(directory);

        for (int i = 0; i < contents.length; i++) {

            File oneFile = contents[i];

            if (oneFile.isDirectory()) {
                count += deleteDirectory(oneFile);
            } else {
                count++;
                oneFile.delete();
            }
        }
        directory.delete();
        return count;
    }

    /**
     * Extracts the prefix from the specified module name, they get
     * removed the extensions (.jar, .ear, .rar, .war and .zip)
     */
    public static String extractPrefix(String moduleName) {

        // Assumes that the moduleName represents a file name
        String prefix = moduleName;

        // Checks run in a fixed order and only the first extension found is cut at its last
        // occurrence, so "a.jar.zip" gives "a.jar.zip" minus ".jar", that is "a". The extension
        // must not start the name.
        if (moduleName.indexOf(".jar") > 0) {
            prefix = moduleName.substring(0, moduleName.lastIndexOf(".jar"));
        } else if (moduleName.indexOf(".ear") > 0) {
            prefix = moduleName.substring(0, moduleName.lastIndexOf(".ear"));
        } else if (moduleName.indexOf(".rar") > 0) {
            prefix = moduleName.substring(0, moduleName.lastIndexOf(".rar"));
        } else if (moduleName.indexOf(".war") > 0) {
            prefix = moduleName.substring(0, moduleName.lastIndexOf(".war"));
        } else if (moduleName.indexOf(".zip") > 0) {
            prefix = moduleName.substring(0, moduleName.lastIndexOf(".zip"));
        }
        return prefix;

    }

    public static String normalize(String path) {
        path = removeDots(path);
        path = removeTwoSlashes(path);
        path = trimTrailingDotsSpacesNull(path);
        return path;
    }

    // Resolves "." and ".." segments of the path and returns the result.
    private static String removeDots(String path) {
        // very quick check if any of the following replacements will affect
        // the string; do a little penance in exchange for avoiding the
        // possibly costly replacements later.
        if (path.indexOf('.') < 0)
            return path;

        // strip leading "./" and reduce any "/./" to a single slash, so
        // that later ".." checks only see real directory climbs
        for (; path.startsWith("./"); path = path.substring(2)) {
        }

        // Deleting the "./" after the slash turns "/a/./b" into "/a/b". The loop repeats to catch
        // overlapping cases like "/./.".
        for (int i; (i = path.indexOf("/./")) >= 0; ) {
            StringBuffer name = new StringBuffer(path);
            name.delete(i + 1, i + 3);
            path = name.toString();
        }
        // check "/.", otherwise the next two checks may be wrong when
        // this dot is at the end of the input
        if (path.equals(".")) {
            path = "";
        } else if (path.endsWith("/.")) {
            path = path.substring(0, path.length() - 1);
        }

        // check for anything moving up in heirarchy, and if found, then strip
        // off both elements (me and up)
        StringBuffer result = new StringBuffer(path);

        // Replace dots and slashes
        int pos = 0;
        while (pos + 2 < result.length()) {
            // one level up
            if (result.charAt(pos) == '.' &&
                    result.charAt(pos + 1) == '.' &&
                    result.charAt(pos + 2) == '/' &&
                    (pos == 0 || result.charAt(pos - 1) == '/')) {
                // For "a/b/../c", pos is moved back to the start of "b", and "b/../" is deleted,
                // giving "a/c". If there is no parent segment, the ".." is dropped anyway, so
                // "/../x" becomes "/x" and the path never climbs above its start.
                int end = pos + 3;
                pos -= 2;
                if (pos >= 0) {
                    while (pos >= 0 &&
                            result.charAt(pos) != '/') {
                        pos--;
                    }
                    pos++;
                } else {
                    pos = 0;
                }
                int start = pos;
                result.delete(start, end);
                // pos is left at the start of the deleted segment so that a following "../" is
                // checked again.
                continue;
            }
            pos++;
        }

        // This is a missed case above
        // remove all elements of type
        // "dot dot at end"
        pos = result.length();
        if (pos == 2 && result.charAt(0) == '.' &&
                result.charAt(1) == '.') {
            result.setLength(0);
        } else if (pos > 2 && (result.charAt(pos - 1) == '.' &&
                result.charAt(pos - 2) == '.' && result.charAt(pos - 3) == '/')) {
            // For "/a/b/..", pos starts at the last char of "b", walks back to the slash, and the
            // result is "/a/".
            pos -= 4;
            if (pos >= 0) {
                while (pos >= 0 &&
                        result.charAt(pos) != '/') {
                    pos--;
                }
                pos++;
            } else if (pos < 0) {
                pos = 0;
            }
            result.setLength(pos);
        }
        return result.toString();
    }

    private static String removeTwoSlashes(String uri) {
        // very quick check if any of the following replacements will affect
        // the string; do a little penance in exchange for avoiding the
        // possibly costly replacements later.
        if (uri.indexOf("//") == -1) {
            return uri;
        }

        // collapse any run of slashes to a single slash
        // xxx//x/x/x/xxx  -> xxx/x/x/x/xxx
        StringBuffer newUri = new StringBuffer();

        char[] buf = uri.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            char c = buf[i];
            newUri.append(c);
            // Only the first slash of each run is kept: "a///b" gives "a/b".
            if (c == '/') {
                // skip to last slash
                for (; i + 1 < buf.length && buf[i + 1] == '/'; i++)
                    ;  // null statement
            }
        }

        return newUri.toString();
    }

    /**
     * Return the path with all backslashes replaced with forward slashes
     * or the same String if there is no backslash.
     *
     * @param path the filename that needs to be checked for backslashes
     * @return the path with all backslashes replaced with forward slashes
     */
    public static String normalizeSeparator(String path) {
        // Always use forward slashes; Windows accepts them as separators too.
        path = path.replace('\\', '/');

        //  Strip out multiple consecutive forward slashes, converting
        //  them to one forward slash only.
        for (; ;) {
            int index = path.indexOf("//");
            if (index < 0) {
                break;
            }
            // This removes one slash per pass, so a run of n slashes takes n-1 passes.
            path = path.substring(0, index) + path.substring(index + 1);
        }
        return path;
    }

    /**
     * Returns true if file is a Zip file
     */

    public static boolean isZipFile(File file) {
        boolean isZip = false;
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            isZip = true;
        } catch (Exception ex) {

        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ex) {
                }
            }
        }
        return isZip;
    }

    public static String getPath(File f) {
        String s = "";
        try {
            s = f.getCanonicalPath();
        } catch (IOException e) {
            s = f.getAbsolutePath();
        }
        // The canonical path is preferred, falling back to the absolute path if resolution fails.
        // The result always uses forward slashes.
        return s.replace('\\', '/');
    }

    public static String getExtension(String name) {
        String ext = null;
        if (name != null) {
            int lastDot = name.lastIndexOf('.');
            if (lastDot != -1) {
                ext = name.substring(lastDot + 1).toLowerCase();
            }
        }
        return ext;
    }

    public static ArrayList getJars(File libDir) {
        ArrayList list = new ArrayList();

        String libDirName = libDir.toString() + File.separator;
        if (libDir.isDirectory()) {
            String[] libFiles = libDir.list();
            boolean first = true;
            for (int i = 0; i < libFiles.length; i++) {
                String fileName = libFiles[i];
                if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
                    list.add(libDirName + fileName);
                }
            }
        }
        return list;
    }

    public static String getVirtualPath(Map virtualMappings, String path) {
        // Translate the path considering virtual mappings if any
        if (virtualMappings == null || path == null) {
            return path;
        }

        // Get the normalized path
        String p = normalizeSeparator(path);
        String origPath = p;

        // Check for any virtual-path
        String systemPath = null;
        int additionalPathPos = 0;
        // The first match in map iteration order wins, so overlapping patterns depend on the Map's
        // ordering. A "*" key ends the search with offset 0, which prefixes the whole path.
        Iterator iterator = virtualMappings.keySet().iterator();
        while (iterator.hasNext()) {
            String resourcePath = (String) iterator.next();
            // Universal mapping
            if (resourcePath.equals("*")) {
                systemPath = (String) virtualMappings.get(resourcePath);
                break;
            } else {
                boolean match = false;
                if (resourcePath.endsWith("*")) {
                    if (p.startsWith(resourcePath.substring(0,
                            resourcePath.length() - 1))) {
                        additionalPathPos = resourcePath.length() - 1;
                        systemPath = (String) virtualMappings.get(resourcePath);
                        match = true;
                        if (p.charAt(additionalPathPos - 1) == '/') {
                            additionalPathPos--;
                        }
                    } else if (resourcePath.endsWith("/*")) {
                        if (p.equals(resourcePath.substring(0,
                                resourcePath.length() - 2))) {
                            additionalPathPos = resourcePath.length() - 2;
                            systemPath = (String) virtualMappings.get(resourcePath);
                            match = true;
                            if (p.charAt(additionalPathPos - 1) == '/') {
                                additionalPathPos--;
                            }
                        }
                    }
                } else if (p.equals(resourcePath)) {
                    additionalPathPos = p.length();
                    systemPath = (String) virtualMappings.get(resourcePath);
                    match = true;
                } else if (p.startsWith(resourcePath)) {
                    // A plain key only matches on a segment boundary, so "/ab" does not match the
                    // key "/a". The equals branch above ensures this charAt is in range.
                    if (p.charAt(resourcePath.length()) == '/') {
                        additionalPathPos = resourcePath.length();
                        systemPath = (String) virtualMappings.get(resourcePath);
                        match = true;
                    }
                }
                if (match) break;
            }
        }
        if (systemPath != null) {
            // The offsets were measured on the normalized p, but are applied to the raw path. This
            // matters if the raw path had backslashes or doubled slashes.
            path = systemPath + path.substring(additionalPathPos);
            path = normalizeSeparator(path);

            File f = new File(path);

            if (f.exists()) {
                path = getPath(f);

                if (f.isDirectory()) {
                    path += "/";
                }
                return path;
            } else {
                File parent = f.getParentFile();
                if (parent != null && parent.exists()) {
                    path = getPath(parent) + "/" + f.getName();
                }
                // If the target does not exist, a trailing slash on the request is kept so it
                // still reads as a directory.
                if (origPath.endsWith("/") && !path.endsWith("/")) {
                    path += "/";
                    return path;
                }
            }
        }
        return path;
    }

    /**
     * Trim anything from the first null (\0) character on, and, on
     * filesystems using '\' as separator, any trailing dot characters
     * or spaces from a uri.
     * <p/>
     * Windows cannot create files and directories with trailing dots
     * and spaces, so these insignificant characters are stripped there.
     *
     * @return String uri minus any trailing dots, spaces, or stuff after null
     *         chars.
     */
    public static String trimTrailingDotsSpacesNull(String uri) {
        int checkNull = uri.indexOf("\0");
        if (checkNull != -1 && checkNull < uri.length())
            uri = uri.substring(0, checkNull);  // nuke
        if (File.separatorChar == '\\') {
            // Trailing dots and spaces are stripped only when the separator is '\\'; on other
            // platforms they are kept.
            while (uri.endsWith(" ") || uri.endsWith(".")) {
                uri = uri.substring(0, uri.length() - 1);
            }
        }
        return uri;
    }

    public static void main(String[] args) {
        System.out.println("././.>" + removeDots("././."));
        System.out.println("/test/../../../../test.jsp> " + removeDots("/test/../../../../test.jsp"));
        System.out.println("/test/../../../test.jsp/..>" + removeDots("/test/../../../test.jsp/.."));
        System.out.println("/../test/../../../test.jsp> " + removeDots("/../test/../../../test.jsp"));
        System.out.println("/../test/../test/../test.jsp> " + removeDots("/../test/../test/../test.jsp"));
        System.out.println("./test.jsp> " + removeDots("./test.jsp"));
        System.out.println("/test/./test.jsp> " + removeDots("/test/./test.jsp"));
        System.out.println(".> " + removeDots("."));
        System.out.println("/test/exam/../quiz/.> " + removeDots("/test/exam/../quiz/."));
        System.out.println("/test/exam/..> " + removeDots("/test/exam/.."));
        System.out.println("./.././..> " + removeDots("./.././.."));
    }

}
