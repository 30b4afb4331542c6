/*
 * Runs JNDI calls against the test server, which is started once for the class. Each remote test
 * builds its context from serverEnvironment, which other test classes also use. The tests cover
 * binding and listing, server MBeans and the user transaction, provider addresses inside names,
 * and login with credentials. The last test runs ContextManager in this JVM with a stub
 * authorization manager set by reflection. It changes a static field and a system property, and
 * resets both in a finally block.
 */
package jrun.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NoPermissionException;
import javax.naming.ServiceUnavailableException;
import javax.transaction.Status;

import jrun.security.JRunClientSecurityContext;
import jrun.security.authorization.JRunAuthorizationManager;
import jrun.transaction.JRunUserTransactionMBean;

import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.JRunServerMBean;
import solberel.kernel.TestServer;

/**
 * JNDI from another JVM against "bin/jrun -start default", with the server's own jndi.properties.
 */
public class NamingServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * Properties extends Hashtable, so the copy holds every loaded entry and can be handed to
     * InitialContext or modified by a test, as the login test does.
     */
    public static Hashtable serverEnvironment() throws Exception {
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(
            new File(TestServer.getRootDirectory(), "servers/default/SERVER-INF/jndi.properties"));
        props.load(in);
        in.close();
        return new Hashtable(props);
    }

    @Test
    public void bindLookupListRebindUnbind() throws Exception {
        Context ctx = new InitialContext(serverEnvironment());
        ctx.createSubcontext("namingtest");
        ctx.bind("namingtest/greeting", "hello");
        assertEquals("hello", ctx.lookup("namingtest/greeting"));

        // The subcontext holds exactly one binding, and its class name is that of the bound
        // String.
        NamingEnumeration names = ctx.list("namingtest");
        NameClassPair pair = (NameClassPair) names.next();
        assertEquals("greeting", pair.getName());
        assertEquals(String.class.getName(), pair.getClassName());
        assertTrue(!names.hasMore());

        try {
            ctx.bind("namingtest/greeting", "again");
            fail("bound twice");
        } catch (NameAlreadyBoundException expected) {
        }
        // The server's parser splits on "/" into two components, and lookup by the parsed Name
        // finds the same binding as the string.
        assertEquals(2, ctx.getNameParser("").parse("namingtest/greeting").size());
        assertEquals("hello", ctx.lookup(ctx.getNameParser("").parse("namingtest/greeting")));
        ctx.rebind("namingtest/greeting", "goodbye");
        // A fresh context sees the new value, so bindings live on the server, not in the context
        // object.
        assertEquals("goodbye", new InitialContext(serverEnvironment()).lookup("namingtest/greeting"));

        // Only the leaf is unbound, and the namingtest subcontext stays in place.
        ctx.unbind("namingtest/greeting");
        try {
            ctx.lookup("namingtest/greeting");
            fail("found after unbind");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void servicesAndUrlContexts() throws Exception {
        Context ctx = new InitialContext(serverEnvironment());
        // The jrun: scheme reaches server services by name. The default server reports its name as
        // "default".
        JRunServerMBean server = (JRunServerMBean) ctx.lookup("jrun:service/default/JRunServer");
        assertEquals("default", server.getServerName());

        // Looked up without the java: prefix, and the test expects no transaction to be active
        // before begin.
        JRunUserTransactionMBean ut = (JRunUserTransactionMBean) ctx.lookup("comp/UserTransaction");
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
        // the server keeps this client's transaction across its calls
        ut.begin();
        // Checks both endings: a commit and a rollback each return the status to
        // STATUS_NO_TRANSACTION.
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        ut.commit();
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
        ut.begin();
        ut.rollback();
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());

        // java:comp/env is returned as a Context that accepts binds of its own.
        Context enc = (Context) ctx.lookup("java:comp/env");
        enc.bind("color", "blue");
        assertEquals("blue", enc.lookup("color"));
    }

    @Test
    public void aNameWithItsOwnProviderIsSentToThatProvider() throws Exception {
        // nothing listens on port 1; each name goes to its own provider, and the context keeps its own
        Context ctx = new JRunContextFactory().getInitialContext(serverEnvironment());
        try {
            ctx.lookup("java://localhost:1/comp/UserTransaction");
            fail("a name for another provider was answered by the context's provider");
        } catch (ServiceUnavailableException expected) {
        }
        // A normal lookup between the two redirected ones checks that neither kind of call changes
        // which provider the other reaches.
        assertTrue(ctx.lookup("comp/UserTransaction") != null);
        try {
            ctx.lookup("java://localhost:1/comp/UserTransaction");
            fail("a name for another provider was answered by the context's provider");
        } catch (ServiceUnavailableException expected) {
        }
        Context comp = (Context) ctx.lookup("comp");
        try {
            // A subcontext obtained by lookup also follows a provider address written into the
            // name.
            comp.lookup("java://localhost:1/UserTransaction");
            fail("a name for another provider was answered by the subcontext's provider");
        } catch (ServiceUnavailableException expected) {
        }
    }

    @Test
    public void loginWithTheShippedUsers() throws Exception {
        Hashtable env = serverEnvironment();
        // The credentials admin/admin are expected to log in and allow the lookup.
        env.put(Context.SECURITY_PRINCIPAL, "admin");
        env.put(Context.SECURITY_CREDENTIALS, "admin");
        assertTrue(new InitialContext(env).lookup("jrun:service/default/JRunServer") != null);

        // Only the password changes. The failure is expected on the lookup and reported as
        // AuthenticationException.
        env.put(Context.SECURITY_CREDENTIALS, "wrong");
        try {
            new InitialContext(env).lookup("jrun:service/default/JRunServer");
            fail("logged in with a wrong password");
        } catch (AuthenticationException expected) {
        } finally {
            // the login is kept for the thread: later contexts of this thread are anonymous again
            JRunClientSecurityContext.setPrincipal(null);
            JRunClientSecurityContext.setCredential(null);
        }
    }

    @Test
    public void aGrantIsCheckedAgainForTheNextCallerOfTheThreadAndOnLists() throws Exception {
        // secured naming in this JVM: only the caller "admin" is granted
        Field manager = ContextManager.class.getDeclaredField("authManager_");
        // The field is private, so it must be made accessible. Passing null to set means it is
        // static. The stub grants any permission only when the security id is the string "admin".
        manager.setAccessible(true);
        manager.set(null, new JRunAuthorizationManager() {
            public boolean checkAuthorization(Object securityId, Permission permission) {
                return "admin".equals(securityId);
            }
        });
        // Turns authorization on for the ContextManager below, and the property is cleared in the
        // finally block.
        System.setProperty("jrun.naming.authorization", "true");
        try {
            ContextManager names = new ContextManager();
            Name name = new NamingParser().parse("secret");
            // The caller id is the last argument. Here admin binds the value, and guest, on the
            // same thread, is then refused the lookup.
            names.bind(name, "value", String.class.getName(), "admin");
            try {
                names.lookup(name, "guest");
                fail("the grant of admin's bind let another caller of the thread look up");
            } catch (NoPermissionException expected) {
            }
            assertEquals("value", names.lookup(name, "admin"));
            // listing a context is checked like its lookup
            Name secrets = new NamingParser().parse("secrets");
            // The subcontext and its single key are created by admin. guest is then refused both
            // list and listBindings, while admin sees exactly one entry in each.
            names.createSubcontext(secrets, null, "admin");
            names.bind(new NamingParser().parse("secrets/key"), "value", String.class.getName(), "admin");
            try {
                names.list(secrets, "guest");
                fail("a caller not granted the lookup listed the names");
            } catch (NoPermissionException expected) {
            }
            try {
                names.listBindings(secrets, "guest");
                fail("a caller not granted the lookup listed the bound objects");
            } catch (NoPermissionException expected) {
            }
            assertEquals(1, names.list(secrets, "admin").size());
            assertEquals(1, names.listBindings(secrets, "admin").size());
        } finally {
            System.clearProperty("jrun.naming.authorization");
            // Sets the static field back to null after the test.
            manager.set(null, null);
        }
    }
}
