/*
 * Builds java.lang.reflect.Proxy objects that stand for a bean's home or for one bean instance,
 * each backed by a ClientInvocationHandlerImpl bound to the container. Each create method first
 * fills the handler with the servers it may call and the algorithm that picks among them, chosen
 * from the bean's metadata (cluster flags, session or entity, stateful, commit option). It then
 * picks the interfaces and class loader and creates the proxy. For IIOP containers with
 * ClientInvokableMetaData, prepareProxyForIIOP runs last and replaces the algorithm and server
 * list with a single CORBA stub named after the bean.
 */
package jrun.ejb;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import jrun.ea.EARClassLoader;
import jrun.ejb.invocation.ClientInvocationHandlerImpl;
import jrun.ejb.metadata.ClientInvokableMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.SessionMetaData;

import solberel.cluster.StatefulBuddyAlgorithm;
import solberel.cluster.StickyRoundRobinAlgorithm;
import solberel.iiop.IIOPClusterAlgorithm;
import solberel.iiop.ORBManager;
import solberel.iiop.RMIIIOPProxyImpl;
import solberel.rmi.InvocationAlgorithm;
import solberel.rmi.RMIBroker;
import solberel.util.Trace;

public class EJBProxyFactory {

    /**
     * Creates a proxy for EJBHome
     */
    public static Object createHomeProxy(ClientInvokableContainer clientContainer, boolean localProxy) throws Exception {
        EJBMetaData ejbMetaData = clientContainer.getEJBMetaData();

        ClientInvocationHandlerImpl invocationHandler = new ClientInvocationHandlerImpl(clientContainer);
        invocationHandler.setSystem(1);
        // A clustered home spreads calls over every peer of the container's broker with
        // StickyRoundRobinAlgorithm; otherwise the only server is the container's own broker.
        if (ejbMetaData.isClusterHome()) {
            invocationHandler.setClusterAlgorithm(new StickyRoundRobinAlgorithm());
            invocationHandler.setAvailableServers(clientContainer.getRmiBroker().getPeers());
            invocationHandler.setClustered(true);
        }
        else {
            invocationHandler.setClusterAlgorithm(new InvocationAlgorithm());
            invocationHandler.addAvailableServer(clientContainer.getRmiBroker());
            invocationHandler.setClustered(false);
        }

        invocationHandler.setLocal(localProxy);

        ClassLoader classLoader = clientContainer.getClassLoader();

        Class[] proxyClasses = null;
        // The proxy implements the home and component interfaces together, plus SecureBinding,
        // which is loaded by name through the container's loader so it resolves to that loader's
        // copy of the class.
        if (localProxy) {
            proxyClasses = new Class[] { clientContainer.getLocalHomeClass(), clientContainer.getLocalClass(),
                    classLoader.loadClass("jrun.naming.SecureBinding")
            };
        }
        else {
            proxyClasses = new Class[] { clientContainer.getHomeClass(), clientContainer.getRemoteClass(),
                    classLoader.loadClass("jrun.naming.SecureBinding")
            };
        }
        ClassLoader loader = classLoader;
        // When the container loader's parent is an EARClassLoader, the proxy class is defined
        // there instead; Proxy.newProxyInstance needs every listed interface to be visible from
        // that loader, or it throws IllegalArgumentException.
        if (classLoader.getParent() instanceof EARClassLoader) {
            loader = classLoader.getParent();
        }
        Object proxy = Proxy.newProxyInstance(loader, proxyClasses, invocationHandler);

        // IIOP setup runs after the proxy exists because prepareProxyForIIOP reads the handler
        // back out of the proxy and hands the proxy to the CORBA side.
        if (clientContainer.isIIOP() && (ejbMetaData instanceof ClientInvokableMetaData)) {
            prepareProxyForIIOP(clientContainer, proxy);
        }
        return proxy;
    }

    /**
     * Creates a proxy for EJBObject or EJBLocalObject
     */
    public static Object createInstanceProxy(ClientInvokableContainer clientContainer, Object id, Object securityID,
            boolean localProxy) throws Exception {
        EJBMetaData ejbMetaData = clientContainer.getEJBMetaData();
        // The handler carries this instance's id and securityID and, unlike the home proxy, the
        // bean's transaction domain name.
        ClientInvocationHandlerImpl invocationHandler = new ClientInvocationHandlerImpl(clientContainer, id, securityID);
        invocationHandler.setSystem(1);
        invocationHandler.setTxDomain(ejbMetaData.getTXDomainName());
        RMIIIOPProxyImpl rmiIIOPProxyImpl = null;

        // Only non-IIOP containers get servers and an algorithm here; IIOP ones receive them from
        // prepareProxyForIIOP after the proxy is created.
        if (!clientContainer.isIIOP()) {
            if (ejbMetaData.isSession()) {
                if (ejbMetaData.isClusterObject()) {
                    invocationHandler.setAvailableServers(clientContainer.getRmiBroker().getPeers());
                    invocationHandler.setClustered(true);
                    // Clustering for stateful beans
                    if (((SessionMetaData) ejbMetaData).isStateful()) {
                        // The second argument is always true here, since this branch runs only for
                        // non-IIOP containers, and StatefulBuddyAlgorithm receives the peer list
                        // just set on the handler.
                        StatefulBuddyAlgorithm statefulAlg = new StatefulBuddyAlgorithm(clientContainer.getName(),
                                (!clientContainer.isIIOP()), clientContainer.getRmiBroker(), invocationHandler
                                        .getAvailableServers());
                        invocationHandler.setClusterAlgorithm(statefulAlg);
                    }
                    else {
                        // Stateless clustered session beans use sticky round robin over all peers,
                        // like a clustered home.
                        invocationHandler.setClusterAlgorithm(new StickyRoundRobinAlgorithm());
                    }
                }
                else {
                    invocationHandler.setClusterAlgorithm(new InvocationAlgorithm());
                    invocationHandler.addAvailableServer(clientContainer.getRmiBroker());
                    invocationHandler.setClustered(false);
                }
            }
            else {
                EntityMetaData entityMetaData = (EntityMetaData) ejbMetaData;
                if (ejbMetaData.isClusterObject()) {
                    // Commit option "C", in any letter case, lets calls go to any peer; any other
                    // option, including null, pins the proxy to one peer and sets no algorithm
                    // here.
                    String commitOption = entityMetaData.getCommitOption();
                    if ("C".equalsIgnoreCase(commitOption) == true) {
                        invocationHandler.setAvailableServers(clientContainer.getRmiBroker().getPeers());
                        invocationHandler.setClusterAlgorithm(new StickyRoundRobinAlgorithm());
                    }
                    else {
                        ArrayList servers = new ArrayList();
                        // The first entry of getPeers() becomes the single server, so every call
                        // through this proxy lands on that same node.
                        servers.add(clientContainer.getRmiBroker().getPeers().get(0));
                        invocationHandler.setAvailableServers(servers);
                    }
                    invocationHandler.setClustered(true);
                }
                else {
                    invocationHandler.setClusterAlgorithm(new InvocationAlgorithm());
                    invocationHandler.addAvailableServer(clientContainer.getRmiBroker());
                    invocationHandler.setClustered(false);
                }
            }
        }

        ClassLoader classLoader = clientContainer.getClassLoader();

        ClassLoader loader = classLoader;
        if (classLoader.getParent() instanceof EARClassLoader) {
            loader = classLoader.getParent();
        }

        Class[] proxyClasses = null;
        if (localProxy) {
            invocationHandler.setLocal(true);
            // CMP 2.0 entity proxies also implement EntityCollectionInterface, so an
            // EntityCollection holding this proxy routes its jrun calls through the same handler.
            if (clientContainer instanceof CMP20EntityContainer) {
                proxyClasses = new Class[] { clientContainer.getLocalClass(), EntityCollectionInterface.class,
                        classLoader.loadClass("jrun.naming.SecureBinding")
                };
            }
            else {
                proxyClasses = new Class[] { clientContainer.getLocalClass(),
                        classLoader.loadClass("jrun.naming.SecureBinding")
                };
            }
        }
        else {
            if (clientContainer instanceof CMP20EntityContainer) {
                proxyClasses = new Class[] { clientContainer.getRemoteClass(), EntityCollectionInterface.class,
                        classLoader.loadClass("jrun.naming.SecureBinding")
                };
            }
            else {
                proxyClasses = new Class[] { clientContainer.getRemoteClass(),
                        classLoader.loadClass("jrun.naming.SecureBinding")
                };
            }
        }

        Object proxy = Proxy.newProxyInstance(loader, proxyClasses, invocationHandler);

        if (clientContainer.isIIOP() && (ejbMetaData instanceof ClientInvokableMetaData)) {
            // Instance proxies are registered under the EJB name followed by the id.
            prepareProxyForIIOP(clientContainer, proxy, id);
        }

        return proxy;
    }

    private static void prepareProxyForIIOP(ClientInvokableContainer clientContainer, Object proxy) throws Exception {
        // The home has no id, so the empty string makes the CORBA name just the EJB name.
        prepareProxyForIIOP(clientContainer, proxy, "");
    }

    private static void prepareProxyForIIOP(ClientInvokableContainer clientContainer, Object proxy, Object id)
            throws Exception {
        if (Trace.iiop) {
            Trace.trace("Preparing [" + clientContainer.getEJBMetaData().getEJBName() + id + "] for IIOP");
        }

        // The cast holds because both create methods build the proxy with a
        // ClientInvocationHandlerImpl.
        ClientInvocationHandlerImpl invocationHandler = (ClientInvocationHandlerImpl) Proxy
                .getInvocationHandler(proxy);

        ClientInvokableMetaData cimd = (ClientInvokableMetaData) clientContainer.getEJBMetaData();

        // Hookup handler to RMIIIOPProxyImpl object
        RMIIIOPProxyImpl rmiIIOPProxyImpl = new RMIIIOPProxyImpl((RMIBroker) clientContainer.rmiBroker);

        // set cluster algorithm and IOR descriptors in invocation handler
        invocationHandler.setClusterAlgorithm(new IIOPClusterAlgorithm());
        invocationHandler.setIorDescriptors(cimd.getEjbIORDescriptors());

        // Dynamically create stub to RMIIIOPProxyImpl and set in proxy
        rmiIIOPProxyImpl.setProxy(proxy);
        // Concatenates the EJB name with the id's string form; for EJB name "Account" and id 42,
        // the name is "Account42".
        String name = cimd.getEJBName() + id;
        Object stub;
        // An existing reference under this name is reused; any exception from the lookup is taken
        // to mean none exists, and a new one is created around rmiIIOPProxyImpl, which wraps this
        // proxy.
        try {
            stub = ORBManager.getIIOPReference(name);
        }
        catch (Exception e) {
            stub = ORBManager.createIIOPEJBReference(name, rmiIIOPProxyImpl);
        }

        // Enable invocation marshaling
        invocationHandler.setRmiMarshalling(false);

        // The server list becomes only this stub, replacing whatever was set before.
        ArrayList list = new ArrayList();
        list.add(stub);
        invocationHandler.setAvailableServers(list);
    }

}
