/*
 * The first test copies one compiled test class into a folder and another into a jar with a
 * manifest, then loads both through JRunURLClassLoader with a null parent and checks the defining
 * loader, code sources, package title and behaviour. The second copies StringUtils.class into a
 * folder and loads it through a DynamicClassLoader whose parent is the platform loader. Both tests
 * close their loader and delete their temp folder in finally.
 */
package solberel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The server's class loader reads classes itself (through the JDK's class path reader) from
 * folders and jars, with their packages and code sources.
 */
public class JRunURLClassLoaderTest {

    /**
     * Reads c's .class file by simple name relative to c's package, for example "IntStack.class"
     * for solberel.util.IntStack.
     */
    private static byte[] classBytes(Class c) throws Exception {
        InputStream in = c.getResourceAsStream(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class");
        return in.readAllBytes();
    }

    @Test
    public void loadsFromFoldersAndJars() throws Exception {
        File base = new File(System.getProperty("java.io.tmpdir"), "loader" + System.nanoTime());
        File folder = new File(base, "classes/solberel/util");
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "IntStack.class"));
        out.write(classBytes(IntStack.class));
        out.close();

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_TITLE, "pool");
        File jar = new File(base, "lib.jar");
        JarOutputStream jout = new JarOutputStream(new FileOutputStream(jar), manifest);
        jout.putNextEntry(new JarEntry("solberel/pool/PooledObject.class"));
        jout.write(classBytes(solberel.pool.PooledObject.class));
        jout.close();

        // A null parent is passed; the loader identity check below shows the class was read from
        // these URLs.
        JRunURLClassLoader loader = new JRunURLClassLoader(
            new URL[] {new File(base, "classes").toURL(), jar.toURL()}, null);
        try {
            Class fromFolder = loader.loadClass("solberel.util.IntStack");
            // The class must be defined by this loader itself, not by a parent.
            assertTrue(fromFolder.getClassLoader() == loader);
            assertEquals(new File(base, "classes").toURL(),
                fromFolder.getProtectionDomain().getCodeSource().getLocation());
            // Called through reflection because this class is distinct from IntStack as the test
            // sees it, so it cannot be cast.
            Object stack = fromFolder.newInstance();
            fromFolder.getMethod("push", new Class[] {int.class}).invoke(stack, new Object[] {new Integer(3)});
            // push(3) then pop() must give back 3.
            assertEquals(new Integer(3), fromFolder.getMethod("pop", new Class[0]).invoke(stack, new Object[0]));

            Class fromJar = loader.loadClass("solberel.pool.PooledObject");
            // The Specification-Title "pool" from the jar's manifest is expected on the package.
            assertEquals("pool", fromJar.getPackage().getSpecificationTitle());
            assertEquals(jar.toURL(), fromJar.getProtectionDomain().getCodeSource().getLocation());
            // The loader's text must name the jar somewhere after its first character.
            assertTrue(loader.toString().indexOf("lib.jar") > 0);
            try {
                // A class in neither location must raise ClassNotFoundException; reaching the next
                // line fails the test.
                loader.loadClass("solberel.util.NoSuchClass");
                assertTrue(false);
            } catch (ClassNotFoundException e) {
            }
        } finally {
            loader.close();
            FileUtils.deleteDirectory(base);
        }
    }

    @Test
    public void reloadingLoaderReadsClassesOfJava17() throws Exception {
        // javac 17 compiles string concatenation to invokedynamic constant pool entries
        File base = new File(System.getProperty("java.io.tmpdir"), "reload" + System.nanoTime());
        File folder = new File(base, "solberel/util");
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "StringUtils.class"));
        out.write(classBytes(StringUtils.class));
        out.close();

        // The platform loader cannot see StringUtils on the test class path, so the class must be
        // read from the copied file.
        DynamicClassLoader loader = new DynamicClassLoader(new URL[] {base.toURL()},
            ClassLoader.getPlatformClassLoader(), false, true, null);
        try {
            Class reloadable = loader.loadClass("solberel.util.StringUtils");
            // A different Class object shows the copied bytes were defined, not the test's own
            // class reused.
            assertTrue(reloadable != StringUtils.class);
        } finally {
            loader.close();
            FileUtils.deleteDirectory(base);
        }
    }
}
