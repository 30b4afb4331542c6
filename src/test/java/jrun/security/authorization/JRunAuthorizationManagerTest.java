/*
 * Checks role-based authorization against an XML security policy. One test deploys the
 * authorization manager and its provider with the security and user manager services from a
 * written server descriptor on an isolated MBean server. The policy file is found through a
 * context class loader that points at a temporary folder. That loader is swapped in only while
 * services load or a factory is built, and it is restored in finally. Other tests drive the
 * permission matching, the provider alone and the policy factory's lookup and delete directly.
 */
package jrun.security.authorization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import jrun.security.SimplePrincipal;

import org.junit.Test;

import solberel.kernel.JRunServiceDeployer;
import solberel.kernel.ServiceFactory;

/**
 * The authorization manager, deployed with its provider and the security services of the shipped
 * server, answers a role check from the policy that the server's class loader finds.
 */
public class JRunAuthorizationManagerTest {

    /**
     * Writes the text with the platform default encoding and closes the writer; on a write failure
     * the writer is left open.
     */
    private static void write(File file, String text) throws Exception {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @Test
    public void checksRolesAgainstThePolicy() throws Exception {
        // Makes a temporary server folder with SERVER-INF, the folder that the
        // authorizationPolicyStore attribute below names.
        File dir = Files.createTempDirectory("policy").toFile();
        new File(dir, "SERVER-INF").mkdir();
        // The global policy grants read on "reports" to role admin and read on "*audit*" to role
        // staff.
        write(new File(dir, JRunPolicyConfigurationFactory.DEFAULT_SECURITY_POLICY),
            "<jrun-security-policy><policy><policy-id>JRUN_GLOBAL_POLICY</policy-id><policy-statement>"
            + "<statement-type>grant</statement-type>"
            + "<permission><permission-name>reports</permission-name><action>read</action></permission>"
            + "<security-identity><identity-name>admin</identity-name><identity-type>role</identity-type>"
            + "</security-identity></policy-statement><policy-statement><statement-type>grant</statement-type>"
            + "<permission><permission-name>*audit*</permission-name><action>read</action></permission>"
            + "<security-identity><identity-name>staff</identity-name><identity-type>role</identity-type>"
            + "</security-identity></policy-statement></policy></jrun-security-policy>");
        // The security and user manager services read auth.config and jrun-users.xml from the
        // server folder under the jrun.home system property, so the user-to-role mapping for the
        // last checks comes from those files.
        String serverInf = new File(System.getProperty("jrun.home"), "servers/default/SERVER-INF").getPath();
        File xml = new File(dir, "jrun.xml");
        // The provider is nested inside the manager, and the provider's policy path is relative,
        // to be resolved through the class loader.
        write(xml, "<jrun-server>"
            + "<service class=\"jrun.security.authorization.JRunAuthorizationManager\" name=\"JRunAuthorizationManager\">"
            + "<service class=\"jrun.security.authorization.JRunAuthorizationProvider\" name=\"JRunAuthorizationProvider\">"
            + "<attribute name=\"authorizationPolicyStore\">SERVER-INF/jrun-security-policy.xml</attribute></service></service>"
            + "<service class=\"jrun.security.JRunSecurityManagerService\" name=\"JRunSecurityManager\">"
            + "<attribute name=\"securityDomain\">defaultUser</attribute><attribute name=\"roleMappingDomain\">defaultRole</attribute>"
            + "<attribute name=\"authConfig\">" + serverInf + "/auth.config</attribute></service>"
            + "<service class=\"jrun.security.JRunUserManagerService\" name=\"JRunUserManager\">"
            + "<attribute name=\"securityStore\">" + serverInf + "/jrun-users.xml</attribute></service>"
            + "<service class=\"solberel.license.LicenseService\" name=\"LicenseService\"/></jrun-server>");

        // A new, unshared MBean server, so these registrations do not clash with other tests.
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName deployer = ServiceFactory.createService(server, JRunServiceDeployer.OBJECT_NAME,
            JRunServiceDeployer.class.getName(), null).getObjectName();
        // setURL must come before loadServices, which reads the descriptor from that URL.
        server.invoke(deployer, "setURL", new Object[] {xml.toURI().toURL()}, new String[] {"java.net.URL"});
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // the server's class loader reaches the files of the server's folder
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, loader));
        try {
            // Services read their configuration while loading, so this is the step that must see
            // the temporary folder on the class path.
            server.invoke(deployer, "loadServices", null, null);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        // The manager instance is fetched through the getJRunService operation of its MBean, named
        // ":service=" plus the service name.
        JRunAuthorizationManager manager = (JRunAuthorizationManager)
            server.invoke(new ObjectName(":service=JRunAuthorizationManager"), "getJRunService", null, null);
        JRunSecurityPermission read = new JRunSecurityPermission("reports", "read");
        assertTrue(manager.checkAuthorization(new SimplePrincipal("admin", "ROLE"), read));
        // staff is granted only the audit pattern, not reports.
        assertFalse(manager.checkAuthorization(new SimplePrincipal("staff", "ROLE"), read));
        // a name with wildcards at both ends grants only the names that contain its path
        assertTrue(manager.checkAuthorization(new SimplePrincipal("staff", "ROLE"), new JRunSecurityPermission("pre-audit-log", "read")));
        // a user is granted through the roles the security manager gives it
        assertTrue(manager.checkAuthorization(new SimplePrincipal("admin"), read));
        // The grant names only the read action, so write on the same name is refused.
        assertFalse(manager.checkAuthorization(new SimplePrincipal("admin"), new JRunSecurityPermission("reports", "write")));
    }

    @Test
    public void wildcardsAtBothEndsImplyOnlyWildcardsThatContainThePath() {
        JRunSecurityPermission audit = new JRunSecurityPermission("*audit*", "read");
        // "*pre-audit*" contains "audit" inside its path, so it is implied; the non-wildcard ends
        // of the other names rule them out.
        assertTrue(audit.implies(new JRunSecurityPermission("*pre-audit*", "read")));
        assertFalse(audit.implies(new JRunSecurityPermission("*payroll*", "read")));
        assertFalse(audit.implies(new JRunSecurityPermission("payroll*", "read")));
    }

    @Test
    public void aContextWithoutAPolicyGrantsNothing() throws Exception {
        // The policy here has the id other-app and no JRUN_GLOBAL_POLICY.
        File dir = Files.createTempDirectory("policy").toFile();
        new File(dir, "SERVER-INF").mkdir();
        write(new File(dir, JRunPolicyConfigurationFactory.DEFAULT_SECURITY_POLICY),
            "<jrun-security-policy><policy><policy-id>other-app</policy-id><policy-statement>"
            + "<statement-type>grant</statement-type>"
            + "<permission><permission-name>reports</permission-name><action>read</action></permission>"
            + "<security-identity><identity-name>admin</identity-name><identity-type>role</identity-type>"
            + "</security-identity></policy-statement></policy></jrun-security-policy>");
        // the policies are cached for the whole JVM: drop the global one another test may have read
        JRunSecurityPolicyCache.getInstance().removePolicy("JRUN_GLOBAL_POLICY");
        // Built and initialised without a deployer; the store path must be set before init reads
        // it.
        JRunAuthorizationProvider provider = new JRunAuthorizationProvider();
        provider.setAuthorizationPolicyStore(JRunPolicyConfigurationFactory.DEFAULT_SECURITY_POLICY);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, loader));
        try {
            // init reads the policy through the context class loader, so it runs while the
            // temporary loader is current.
            provider.init();
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        // the policy has no global context, so a permission of it is granted to no one
        assertFalse(provider.checkAuthorization(new SimplePrincipal("staff", "ROLE"), new JRunSecurityPermission("reports", "read")));
    }

    @Test
    public void aDeletedPolicyStaysDeletedWhenPoliciesLoadOnLookup() throws Exception {
        File dir = Files.createTempDirectory("policy").toFile();
        new File(dir, "SERVER-INF").mkdir();
        // A policy with an id and no statements, enough to be found or not found.
        write(new File(dir, JRunPolicyConfigurationFactory.DEFAULT_SECURITY_POLICY),
            "<jrun-security-policy><policy><policy-id>lazy-app</policy-id></policy></jrun-security-policy>");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, loader));
        JRunPolicyConfigurationFactory factory;
        try {
            // The factory takes only the policy path, so it is constructed while the temporary
            // loader is current; the false argument is the case that the test name calls loading
            // on lookup.
            factory = new JRunPolicyConfigurationFactory(false, JRunPolicyConfigurationFactory.DEFAULT_SECURITY_POLICY);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        // The first lookup finds the policy from the file.
        assertNotNull(factory.getPolicyConfiguration("lazy-app"));
        factory.deletePolicy("lazy-app");
        // After deletePolicy, a further lookup must not bring the policy back from the file, and
        // contains must agree.
        assertNull(factory.getPolicyConfiguration("lazy-app"));
        assertFalse(factory.contains("lazy-app"));
    }
}
