package jrun.deployment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import solberel.kernel.TestServer;

/**
 * Test helper: builds the modules the tests drop into the deploy folder of the server that
 * TestServer runs, and asks that server for pages.
 */
public class Modules {

    /** How long a test waits for the deployer to act. */
    public static final long TIMEOUT = 60 * 1000;

    /** The deploy folder of the server "default". */
    public static File deployFolder() {
        return new File(TestServer.getRootDirectory(), "servers/default");
    }

    /**
     * Writes an archive: entries are pairs of a name and its content, a String, a byte array or a
     * Class whose class file is copied from the test class path.
     */
    public static File archive(File file, Object[] entries) throws Exception {
        // Written beside the target under a .part name first.
        File temp = new File(file.getPath() + ".part");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp));
        // Entries come in name/content pairs, so an odd length runs past the end. Content other
        // than a String, Class or byte array fails the cast.
        for (int i = 0; i < entries.length; i += 2) {
            Object content = entries[i + 1];
            if (content instanceof Class) {
                String name = ((Class) content).getName().replace('.', '/') + ".class";
                // A class missing from this loader yields a null stream, and read then fails.
                content = read(Modules.class.getClassLoader().getResourceAsStream(name));
            } else if (content instanceof String) {
                content = ((String) content).getBytes("UTF-8");
            }
            out.putNextEntry(new ZipEntry((String) entries[i]));
            out.write((byte[]) content);
        }
        out.close();
        // Renamed into place whole, so the deployer never sees half an archive.
        if (!temp.renameTo(file)) {
            file.delete();
            temp.renameTo(file);
        }
        return file;
    }

    /** The entries that carry the class files of the given classes. */
    public static Object[] classes(String prefix, Class[] classes) {
        // Pairs as archive expects them: the class file path under the prefix, then the Class
        // itself.
        Object[] entries = new Object[classes.length * 2];
        for (int i = 0; i < classes.length; i++) {
            entries[2 * i] = prefix + classes[i].getName().replace('.', '/') + ".class";
            entries[2 * i + 1] = classes[i];
        }
        return entries;
    }

    public static Object[] join(Object[] a, Object[] b) {
        Object[] all = new Object[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of stream, where read returns -1.
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }

    /** The body of a page of the server's web service, or null when it answers with an error. */
    public static String get(String path) {
        try {
            // The web service's fixed local port. A refused connection or any other failure gives
            // null, the same as an error status.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8100" + path).openConnection();
            if (connection.getResponseCode() != 200)
                return null;
            return new String(read(connection.getInputStream()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Waits until the page answers with the given body (null: until it fails), and returns it. */
    public static String await(String path, String body) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        String answer = get(path);
        // Polls every half second until the body matches or the timeout passes. The last answer is
        // returned either way, so a failed assertEquals shows what the page said.
        while (!(body == null ? answer == null : body.equals(answer)) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            answer = get(path);
        }
        return answer;
    }

    /** Waits until the server has printed the text. */
    public static boolean awaitOutput(String text) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (TestServer.getOutput().indexOf(text) < 0 && System.currentTimeMillis() < end)
            Thread.sleep(500);
        // Checked once more after the loop, so text printed during the last sleep still counts.
        return TestServer.getOutput().indexOf(text) >= 0;
    }
}
