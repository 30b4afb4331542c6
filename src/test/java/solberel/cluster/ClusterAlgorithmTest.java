/*
 * Checks how the cluster algorithms pick the service for a call, using Service objects in this JVM
 * that answer with their own name. Each call builds a fresh Invocation carrying the method name,
 * the algorithm and the list of known services. Invoking it lets the algorithm choose a service,
 * and the chosen Service sets its name as the result. Any choice that lasts from one call to the
 * next is therefore kept in the algorithm. The tests cover round-robin order, sticky and buddy
 * choices when a service leaves the list, retrying on another service after a ConnectException,
 * not retrying an exception returned by the method, and broadcasting named methods.
 */
package solberel.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.rmi.ConnectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.naming.NameNotFoundException;

import org.junit.Test;

import solberel.rmi.Invocation;

/**
 * The cluster algorithms' choice of the service that gets a call, and the retry on another one
 * when a service cannot be reached.
 */
public class ClusterAlgorithmTest {

    /** A service of a server in this JVM: it answers with its name, or is down. */
    static class Service implements ClusterableService {
        /**
         * The name is the call's result; down makes every call fail; calls counts only the calls
         * that were answered.
         */
        String name;
        boolean down;
        int calls;

        Service(String name) {
            this.name = name;
        }

        public Invocation invoke(Invocation inv) throws RemoteException {
            if (down) {
                // A ConnectException is the failure the algorithms retry on another service.
                throw new ConnectException(name + " is down");
            }
            calls++;
            inv.setMethodResult(name);
            return inv;
        }

        public String getRemoteServerName() {
            return name;
        }

        public Remote toStub() {
            // Returning itself lets an invocation call this object directly, with no RMI in
            // between.
            return this;
        }

        public ArrayList getPeers() { return null; }
        public String getRemoteHostIP() { return null; }
        public String getRemoteHostName() { return null; }
        public ServerInfo getServerInfo() { return null; }
        public void killRemoteServer() {}
        public int numPeers() { return 0; }
    }

    /**
     * Copies the services into a raw ArrayList, the type the algorithms take; tests later remove
     * entries from it.
     */
    private static ArrayList services(Service[] services) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < services.length; i++) {
            list.add(services[i]);
        }
        return list;
    }

    /**
     * Returns the name of the service that answered, or throws what the invocation ended with.
     */
    private static Object call(ClusterAlgorithm algorithm, ArrayList services, String method)
        throws Throwable {
        Invocation inv = new Invocation();
        inv.setMethodName(method);
        inv.setClusterAlgorithm(algorithm);
        inv.setKnownServices(services);
        return inv.invoke().getMethodResult();
    }

    @Test
    public void roundRobinTakesEachServiceInTurn() throws Throwable {
        ArrayList list = services(new Service[] {new Service("a"), new Service("b"), new Service("c")});
        ClusterAlgorithm algorithm = new RoundRobinAlgorithm();
        // Round robin starts at the first service and wraps after the last: a, b, c, then a again.
        assertEquals("a", call(algorithm, list, "m"));
        assertEquals("b", call(algorithm, list, "m"));
        assertEquals("c", call(algorithm, list, "m"));
        assertEquals("a", call(algorithm, list, "m"));
    }

    @Test
    public void stickyRoundRobinKeepsItsServiceUntilItIsGone() throws Throwable {
        Service[] s = {new Service("a"), new Service("b"), new Service("c")};
        ArrayList list = services(s);
        StickyRoundRobinAlgorithm algorithm = new StickyRoundRobinAlgorithm();
        // Whichever service the first call picks is then kept for every later call.
        Object sticky = call(algorithm, list, "m");
        for (int i = 0; i < 5; i++) {
            assertEquals(sticky, call(algorithm, list, "m"));
        }
        // Once the sticky service leaves the list, selectService picks another one from the list
        // and keeps that one too.
        list.remove(algorithm.stickyServer);
        ClusterableService next = algorithm.selectService(list);
        assertTrue(list.contains(next));
        assertSame(next, algorithm.selectService(list));
    }

    @Test
    public void buddyPromotesItsSecondaryWhenThePrimaryIsGone() throws Throwable {
        ArrayList list = services(new Service[] {new Service("a"), new Service("b"), new Service("c")});
        // The buddy algorithm gets the list at construction; its first selection gives a primary
        // and a secondary, which is a different service from the same list.
        BuddyAlgorithm algorithm = new BuddyAlgorithm(list);
        ClusterableService primary = algorithm.selectService(list);
        ClusterableService buddy = ((AbstractBuddyAlgorithm)algorithm).secondary;
        assertTrue(buddy != primary && list.contains(buddy));
        assertSame(primary, algorithm.selectService(list));
        // When the primary is gone, the secondary becomes primary and a new, different secondary
        // is taken from what remains.
        list.remove(primary);
        assertSame(buddy, algorithm.selectService(list));
        ClusterableService newBuddy = ((AbstractBuddyAlgorithm)algorithm).secondary;
        assertTrue(newBuddy != buddy && list.contains(newBuddy));
    }

    @Test
    public void aCallGoesToAnotherServiceWhenItsServiceIsDown() throws Throwable {
        Service a = new Service("a");
        Service b = new Service("b");
        a.down = true;
        ArrayList list = services(new Service[] {a, b});
        // Both round robin and a sticky algorithm started on a move to b because a throws
        // ConnectException.
        assertEquals("b", call(new RoundRobinAlgorithm(), list, "m"));
        assertEquals("b", call(new StickyRoundRobinAlgorithm(a), list, "m"));
        b.down = true;
        try {
            // With every service down, the ConnectException reaches the caller.
            call(new RoundRobinAlgorithm(), list, "m");
            assertTrue("no service is up", false);
        } catch (ConnectException e) {
        }
    }

    @Test
    public void anExceptionOfTheCalledMethodIsNotRetried() throws Throwable {
        // Service a reports the method's exception inside the invocation instead of throwing it.
        // The caller gets NameNotFoundException, and the counts of 1 and 0 show that b was never
        // tried.
        Service a = new Service("a") {
            public Invocation invoke(Invocation inv) {
                calls++;
                inv.setThrowable(new NameNotFoundException("x"));
                return inv;
            }
        };
        Service b = new Service("b");
        try {
            call(new StickyRoundRobinAlgorithm(a), services(new Service[] {a, b}), "lookup");
            assertTrue("thrown", false);
        } catch (NameNotFoundException e) {
        }
        assertEquals(1, a.calls);
        assertEquals(0, b.calls);
    }

    @Test
    public void broadcastRepeatsItsMethodsOnTheOtherServices() throws Throwable {
        Service[] s = {new Service("a"), new Service("b"), new Service("c")};
        ArrayList list = services(s);
        BroadcastAlgorithm algorithm = new BroadcastAlgorithm();
        // Only bind is a broadcast method, so lookup reaches one service: 1 call in all. Bind then
        // goes to every service, so the sticky one, which also took the lookup, ends with 2 calls
        // and each other service with 1.
        algorithm.addBroadcastMethod("bind");
        call(algorithm, list, "lookup");
        assertEquals(1, s[0].calls + s[1].calls + s[2].calls);
        call(algorithm, list, "bind");
        for (int i = 0; i < s.length; i++) {
            assertEquals(s[i].name, (s[i] == algorithm.stickyServer) ? 2 : 1, s[i].calls);
        }
    }
}
