/*
 * Copies the shipped users file from jrun.home's server folder to a temp file, so tests that add
 * and remove users leave the shipped one unchanged. It then registers a user manager on that copy
 * and a security manager on the shipped auth config in a private MBean server, calling init on
 * each after registration. The tests check the shipped admin user's login and roles, and that user
 * changes are written to the file and can be read back.
 */
package jrun.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users, roles and logins from the shipped users file and auth config, through the user manager
 * and the security manager services as the server deploys them.
 */
public class JRunSecurityManagerServiceTest {

    /**
     * Set once in deploy and shared by both tests, so a user one test adds stays visible to the
     * other until it is removed.
     */
    private static File users;
    private static JRunUserManagerService userManager;
    private static JRunSecurityManagerService securityManager;

    @BeforeClass
    public static void deploy() throws Exception {
        // If jrun.home is unset, the null parent makes File resolve the path against the working
        // directory.
        File serverInf = new File(System.getProperty("jrun.home"), "servers/default/SERVER-INF");
        users = File.createTempFile("jrun-users", ".xml");
        users.deleteOnExit();
        Files.copy(new File(serverInf, "jrun-users.xml").toPath(), users.toPath(),
                   java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        MBeanServer server = MBeanServerFactory.newMBeanServer();
        userManager = new JRunUserManagerService();
        userManager.setSecurityStore(users.getPath());
        server.registerMBean(userManager, new ObjectName(":service=JRunUserManager"));
        userManager.init();

        securityManager = new JRunSecurityManagerService();
        securityManager.setAuthConfig(new File(serverInf, "auth.config").getPath());
        securityManager.setSecurityDomain("defaultUser");
        securityManager.setRoleMappingDomain("defaultRole");
        server.registerMBean(securityManager, new ObjectName(":service=JRunSecurityManager"));
        securityManager.init();
    }

    @Test
    public void loginAndRolesOfTheShippedUsers() throws Exception {
        assertTrue(securityManager.isPrincipalValid(new SimplePrincipal("admin"), "admin", null));
        assertFalse(securityManager.isPrincipalValid(new SimplePrincipal("admin"), "wrong", null));
        assertFalse(securityManager.isPrincipalValid(new SimplePrincipal("nobody"), "admin", null));

        assertTrue(securityManager.isPrincipalInRole(new SimplePrincipal("admin"), Arrays.asList(new String[] {"admin"}), null));
        assertFalse(securityManager.isPrincipalInRole(new SimplePrincipal("admin"), Arrays.asList(new String[] {"staff"}), null));
    }

    @Test
    public void addAndRemoveUserSavesTheFile() throws Exception {
        assertTrue(userManager.addUser("bob", "secret", "a test user"));
        assertTrue(userManager.addRole("staff", null));
        assertTrue(userManager.addUserToRole("staff", "bob"));
        // The file is read straight after addUserToRole with no save call, so each change must
        // already be on disk.
        assertTrue(new String(Files.readAllBytes(users.toPath()), "ISO-8859-1").indexOf("<user-name>bob</user-name>") >= 0);
        assertTrue(securityManager.isPrincipalValid(new SimplePrincipal("bob"), "secret", null));
        assertTrue(securityManager.isPrincipalInRole(new SimplePrincipal("bob"), Arrays.asList(new String[] {"staff"}), null));

        // the saved file reads back
        JRunUserManagerService reread = new JRunUserManagerService();
        reread.setSecurityStore(users.getPath());
        // A second manager in its own MBean server reads the file afresh, which proves the saved
        // XML parses back and that bob is not just held in the first manager's memory.
        MBeanServerFactory.newMBeanServer().registerMBean(reread, new ObjectName(":service=Reread"));
        reread.init();
        assertTrue(reread.isUser("bob"));

        // Removing bob deletes the user element from the file and ends bob's logins; the staff
        // role added above stays.
        assertTrue(userManager.removeUser("bob"));
        assertFalse(new String(Files.readAllBytes(users.toPath()), "ISO-8859-1").indexOf("<user-name>bob</user-name>") >= 0);
        assertFalse(securityManager.isPrincipalValid(new SimplePrincipal("bob"), "secret", null));
    }
}
