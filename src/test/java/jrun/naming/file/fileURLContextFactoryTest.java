/*
 * Builds a temporary folder holding one file and one subfolder, then uses plain JNDI to check two
 * things: a file: name lists both entry names, and it resolves to a context whose lookup of the
 * file yields a java.io.File.
 */
package jrun.naming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import org.junit.Test;

/**
 * The file: URL context that java.naming.factory.url.pkgs=jrun.naming brings in lists a folder.
 */
public class fileURLContextFactoryTest {

    @Test
    public void listsAFolder() throws Exception {
        File dir = Files.createTempDirectory("fscontext").toFile();
        new File(dir, "a.txt").createNewFile();
        new File(dir, "sub").mkdir();
        Hashtable env = new Hashtable();
        // From this prefix and the scheme, JNDI looks for the class
        // jrun.naming.file.fileURLContextFactory to handle file: names.
        env.put(Context.URL_PKG_PREFIXES, "jrun.naming");

        // The TreeSet sorts the names, so the result does not depend on the listing's order.
        TreeSet names = new TreeSet();
        NamingEnumeration e = new InitialContext(env).list("file:" + dir.getPath());
        while (e.hasMore()) {
            names.add(((NameClassPair) e.next()).getName());
        }
        assertEquals("[a.txt, sub]", names.toString());
        assertTrue(((Context) new InitialContext(env).lookup("file:" + dir.getPath())).lookup("a.txt") instanceof File);
    }
}
