package jrun.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

import solberel.kernel.TestServer;

/**
 * A web application archive dropped into the deploy folder is expanded and served, and removing
 * it takes it away.
 */
public class WebApplicationFactoryTest
{
    private static void entry(JarOutputStream jar, String name, String text) throws Exception
    {
        jar.putNextEntry(new ZipEntry(name));
        jar.write(text.getBytes("ISO-8859-1"));
        jar.closeEntry();
    }

    private static int waitFor(String uri, int status) throws Exception
    {
        int got = -1;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            got = Http.get(uri).status;
            if (got == status)
                break;
        }
        return got;
    }

    @Test
    public void servesAnArchiveFromTheDeployFolder() throws Exception
    {
        TestServer.start();
        File war = new File(TestServer.getRootDirectory(), "servers/default/factorytest.war");
        // written under another name first, so the deployer sees only the finished archive
        File tmp = new File(war.getPath() + ".part");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(tmp));
        entry(jar, "WEB-INF/web.xml", "<web-app><display-name>Factory test</display-name></web-app>");
        entry(jar, "page.txt", "from the archive");
        jar.close();
        assertTrue(tmp.renameTo(war));
        try {
            assertEquals(200, waitFor("/factorytest/page.txt", 200));
            assertEquals("from the archive", Http.get("/factorytest/page.txt").body);
        } finally {
            war.delete();
        }
        assertEquals(404, waitFor("/factorytest/page.txt", 404));
    }
}
