package jrun.transaction;

import javax.management.ObjectName;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import solberel.cluster.ClusterManager;
import solberel.kernel.ServiceAdapter;
import tyrex.tm.TransactionDomain;
import tyrex.tm.impl.DomainConfig;
import solberel.tyrex.tm.impl.TransactionDomainImpl;
import solberel.util.RB;

/**
 * This is the service which manages transaction domains. It allows one to
 * configure the JTA Transaction Manager and also to get a
 * TransactionDomain/TransactionManager/UserTransaction object.
 */
public class TXDomainService
        extends ServiceAdapter
        implements TXDomainServiceMBean, TransactionService {
    /**
     * Transaction Domain Configuration object
     */
    private DomainConfig txdomainConf;
    /**
     * Transaction Domain object
     */
    private TransactionDomain txdomain;

    private int maximumTimeout;

    private boolean clusterEnabled;

    /**
     *A cluster transaction coordinator to monitor transaction progress
     */
    private ClusterTransactionCoordinator clusterTransactionCoordinator = null;

    public TXDomainService() {
        super();
        // The config exists from construction so that attribute setters called before init or
        // start have a target; the domain is only built from it in start.
        txdomainConf = new DomainConfig();
    }

    /**
     * Initialize the transaction domain based on the service attributes
     */
    public void init() {
        try {
            // The domain name is the service name. A failure here is logged, not thrown, so start
            // still runs with whatever name the config holds.
            txdomainConf.setName(getName());
        } catch (Exception e) {
            getLogger().logError(RB.getString(TXDomainService.class, "TXDomainService.fatalError") , e);
        }
    }

    /**
     * Start the transaction domain based on the configuration.
     */
    public void start() {
        try {
            // txdomain stays null until this line runs, so getTransactionDomain returns null and
            // getTransactionManager or getUserTransaction throw NullPointerException before start.
            txdomain = new TransactionDomainImpl(txdomainConf);

            // create the cluster transaction coordinator
            if (ClusterManager.PROCESS_CLUSTERED && getClusterEnabled()) {
                clusterTransactionCoordinator = new ClusterTransactionCoordinator(this);

                // The coordinator is initialized and started before it is registered. It is added
                // as an interceptor only after its cache is initialized, so the domain does not
                // call into it earlier.
                clusterTransactionCoordinator.init();
                clusterTransactionCoordinator.start();

                // With JMX domain "jrun" and transaction domain name "tx", the name is "jrun/tx"
                // with service set to the coordinator's name. destroy builds the same name to
                // unregister it.
                server.registerMBean(clusterTransactionCoordinator,
                        new ObjectName(getDomainName() + "/" + txdomainConf.getName(),
                        "service", clusterTransactionCoordinator.getName()));

                clusterTransactionCoordinator.initializeTransactionCache();
                txdomain.addInterceptor(clusterTransactionCoordinator);
            }

            // The cast expects the domain to hand out a JRunUserTransaction. Any other type throws
            // ClassCastException, which the catch below rethrows.
            JRunUserTransaction ut = (JRunUserTransaction) txdomain.getUserTransaction();
            ut.setDomainName(getTXDomainName());

            // register the JRunUserTransaction
            ObjectName oname = new ObjectName(getTXDomainName(), "service", "JRunUserTransaction");
            server.registerMBean(ut, oname);

            if (getLogger().isDebugEnabled()) {
                getLogger().logDebug(
                        RB.getString(TXDomainService.class,
                        "TXDomainService.domainStarted",
                        txdomainConf.getName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().logError(e.toString(), e);
            // Any failure aborts start unchecked. Steps already done, such as txdomain being
            // assigned or the coordinator being registered, are not undone.
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Stop the transaction domain
     * Do nothing
     */
    public void stop() throws Exception {}

    /**
     * Destroy the transaction domain, tearing down the cluster
     * transaction coordinator if it is running.
     */
    public void destroy() throws Exception {
        if (clusterTransactionCoordinator != null && ((ServiceAdapter) clusterTransactionCoordinator).status == 3) {
            // This name must match the one registered in start, or unregisterMBean will not find
            // the bean.
            ObjectName _objName = new ObjectName(getDomainName() + "/" +
                    txdomainConf.getName(),
                    "service",
                    clusterTransactionCoordinator.getName());

            clusterTransactionCoordinator.destroy();
            server.unregisterMBean(_objName);
            clusterTransactionCoordinator.stop();
        }

        // Runs whether or not a coordinator was torn down above.
        super.destroy();
    }

    public String getTXDomainName() {
        return txdomainConf.getName();
    }

    public void setMaximum(int max) {
        txdomainConf.setMaximum(max);
    }

    public int getMaximum() {
        return txdomainConf.getMaximum();
    }

    public void setTimeout(int seconds) {
        txdomainConf.setTimeout(seconds);
    }

    public int getTimeout() {
        return txdomainConf.getTimeout();
    }

    public void setMaximumTimeout(int seconds) {
        // Kept on this service only; unlike the other limits, it is not written into txdomainConf.
        maximumTimeout = seconds;
    }

    public int getMaximumTimeout() {
        return maximumTimeout;
    }

    public void setWaitTime(int seconds) {
        // The wait time maps to the config's waitNew setting.
        txdomainConf.setWaitNew(seconds);
    }

    public int getWaitTime() {
        return txdomainConf.getWaitNew();
    }

    /**
     * Get the current TransactionDomain managed by this transaction service
     *
     * @return TransactionDomain
     */
    public TransactionDomain getTransactionDomain() {
        return txdomain;
    }

    /**
     * Get the current TransactionManager managed by this transaction service
     *
     * @return TransactionManager
     */
    public TransactionManager getTransactionManager() {
        return txdomain.getTransactionManager();
    }

    /**
     * Get the current UserTransaction managed by this transaction service
     *
     * @return UserTransaction
     */
    public UserTransaction getUserTransaction() {
        return txdomain.getUserTransaction();
    }

    /** {@inheritDoc} */
    public boolean getClusterEnabled() {
        return clusterEnabled;
    }

    /** {@inheritDoc} */
    public void setClusterEnabled(boolean clusterEnabled) {
        this.clusterEnabled = clusterEnabled;
        // Changing the cluster flag also turns on JNDI binding. The flag is only read in start.
        setBindToJNDI(true);
    }

}
