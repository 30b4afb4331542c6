package jrun.ejb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Test helper: builds a small ejb-jar from Java sources and descriptor texts. The sources are
 * compiled against the test class path into a folder, which can be loaded as it is or packed into
 * a jar together with the descriptors.
 */
public class EjbJarBuilder {

    private File directory;
    private Map sources = new LinkedHashMap();
    private Map resources = new LinkedHashMap();

    public EjbJarBuilder(File directory) {
        this.directory = directory;
    }

    public EjbJarBuilder source(String className, String code) {
        sources.put(className, code);
        return this;
    }

    public EjbJarBuilder resource(String name, String content) {
        resources.put(name, content);
        return this;
    }

    /**
     * Compiles the sources and writes the resources into the folder "classes", and returns it.
     */
    public File build() throws IOException {
        File classes = new File(directory, "classes");
        File src = new File(directory, "src");
        List arguments = new ArrayList();
        arguments.add("-d");
        arguments.add(classes.getPath());
        arguments.add("-classpath");
        arguments.add(System.getProperty("java.class.path"));
        arguments.add("-nowarn");
        for (Iterator i = sources.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            File file = new File(src, ((String) entry.getKey()).replace('.', '/') + ".java");
            write(file, (String) entry.getValue());
            arguments.add(file.getPath());
        }
        classes.mkdirs();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac.run(null, null, null, (String[]) arguments.toArray(new String[0])) != 0)
            throw new IOException("The test beans do not compile");
        for (Iterator i = resources.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            write(new File(classes, (String) entry.getKey()), (String) entry.getValue());
        }
        return classes;
    }

    /**
     * A class loader over the built folder, with the test class path as its parent.
     */
    public ClassLoader loader() throws IOException {
        return new URLClassLoader(new URL[] { build().toURI().toURL() }, getClass().getClassLoader());
    }

    /**
     * Packs the built folder into the jar <code>file</code>.
     */
    public File jar(File file) throws IOException {
        File classes = build();
        file.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        try {
            add(out, classes, "");
        } finally {
            out.close();
        }
        return file;
    }

    private void add(JarOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            String name = prefix + files[i].getName();
            if (files[i].isDirectory()) {
                add(out, files[i], name + "/");
            } else {
                out.putNextEntry(new JarEntry(name));
                out.write(java.nio.file.Files.readAllBytes(files[i].toPath()));
                out.closeEntry();
            }
        }
    }

    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
