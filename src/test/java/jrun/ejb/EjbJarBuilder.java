package jrun.ejb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Test helper: packs a small ejb-jar or war from the compiled test classes of a package and the
 * descriptor texts given.
 */
public class EjbJarBuilder {

    /**
     * Maps entry name to bytes. Insertion order is kept, and a later put of the same name replaces
     * the bytes.
     */
    private Map entries = new LinkedHashMap();

    /**
     * Adds the classes of <code>packageName</code> as the test class path holds them, under the
     * folder <code>prefix</code> ("" for a jar, "WEB-INF/classes/" for a war).
     */
    public EjbJarBuilder classes(String prefix, String packageName) throws IOException {
        // The package must be a folder on the class path. An absent package fails with
        // NullPointerException, and one inside a jar does not give a file URI.
        String path = packageName.replace('.', '/');
        File folder;
        try {
            folder = new File(getClass().getClassLoader().getResource(path).toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e.toString());
        }
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Only the package's own class files; subfolders are not entered.
            if (files[i].getName().endsWith(".class"))
                entries.put(prefix + path + "/" + files[i].getName(), Files.readAllBytes(files[i].toPath()));
        }
        return this;
    }

    public EjbJarBuilder entry(String name, String content) throws IOException {
        // Descriptors are stored as UTF-8.
        entries.put(name, content.getBytes("UTF-8"));
        return this;
    }

    /**
     * The text of the test resource <code>name</code>.
     */
    public static String resource(String name) throws IOException {
        // A missing resource leaves in null and fails with NullPointerException.
        InputStream in = EjbJarBuilder.class.getClassLoader().getResourceAsStream(name);
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries as files under <code>folder</code>, the form of an exploded module.
     */
    public File explode(File folder) throws IOException {
        for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            File file = new File(folder, (String) entry.getKey());
            // Parent folders are created as needed; existing files are overwritten.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (byte[]) entry.getValue());
        }
        return folder;
    }

    /**
     * Writes the jar to a temporary file first, so that a deployer watching the folder of
     * <code>file</code> never sees it half written.
     */
    public File write(File file) throws IOException {
        // Built in the system temp folder. REPLACE_EXISTING lets a rerun overwrite the jar from
        // the previous run.
        File temporary = File.createTempFile("ejb", ".tmp");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(temporary));
        try {
            for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                out.putNextEntry(new JarEntry((String) entry.getKey()));
                out.write((byte[]) entry.getValue());
                out.closeEntry();
            }
        } finally {
            // Closing writes the jar's central directory, so the move has to come after it.
            out.close();
        }
        Files.move(temporary.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file;
    }
}
