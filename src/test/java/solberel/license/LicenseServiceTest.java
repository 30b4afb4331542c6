/*
 * Each test builds a throwaway home folder, points the jrun.home system property at it and runs
 * LicenseService.init; the licence file under lib is written only when a key is given. The
 * property is put back after every test so later tests see the real home.
 */
package solberel.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The licence choice of LicenseService.init: no licence file gives the developer licence; a key
 * that is not a 4.0 key, or a 4.0 key that does not validate, gives no valid licence.
 */
public class LicenseServiceTest {

    /**
     * Read once per test instance (JUnit makes one per test method), so restoreHome can undo what
     * init(key) sets.
     */
    private String home = System.getProperty("jrun.home");

    @After
    public void restoreHome() {
        System.setProperty("jrun.home", home);
    }

    /**
     * A null key writes no licence file at all; any other key, blank included, becomes the single
     * sn entry.
     */
    private LicenseService init(String key) throws Exception {
        File dir = Files.createTempDirectory("home").toFile();
        new File(dir, "lib").mkdir();
        if (key != null) {
            FileWriter w = new FileWriter(new File(dir, "lib/license.properties"));
            w.write("sn=" + key + "\n");
            w.close();
        }
        // Set before the service is created and initialised, so it works against this folder
        // rather than the real home.
        System.setProperty("jrun.home", dir.getPath());
        LicenseService service = new LicenseService();
        service.init();
        return service;
    }

    @Test
    public void noLicenceFileGivesTheDeveloperLicence() throws Exception {
        LicenseService service = init(null);
        assertTrue(service.isValid());
        assertTrue(service.isSingleIP());
        assertTrue(service.isEJBEnabled());
        assertFalse(service.isPurchased());
        assertEquals("Developer Edition", service.getEdition());
    }

    @Test
    public void otherKeysAreNotValid() throws Exception {
        assertFalse(init("JRD400-1234-5678-9012-3456").isValid());
        assertFalse(init("JR300E1-01300-6270-1234").isValid());
        // A blank sn still counts as valid, while both keys above do not.
        assertTrue(init("  ").isValid());
    }
}
