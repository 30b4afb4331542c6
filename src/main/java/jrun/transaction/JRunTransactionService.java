package jrun.transaction;

import java.util.Iterator;

import javax.naming.Context;
import javax.transaction.RollbackException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;

import jrun.naming.JndiSecurityHelper;

import solberel.kernel.ConfigurableServicePartition;
import solberel.kernel.JRun;
import solberel.tyrex.tm.impl.TransactionDomainImpl;
import solberel.util.ContextUtil;
import solberel.util.RB;

import tyrex.tm.TransactionDomain;

/**
 * JRunTransactionService - the transaction service.
 * It binds the UserTransaction and TransactionManager of the default and of
 * each tx domain into JNDI and allows XAResources to be enlisted.
 */
public class JRunTransactionService
        extends ConfigurableServicePartition
        implements JRunTransactionServiceMBean 
{

	/**
	 * Relative to the context from JndiSecurityHelper. start binds it for the default domain and
	 * again under "<domain>/" for each tx domain.
	 */
	public static final String USERTX_JNDI_NAME = "comp/UserTransaction";

	public static final String TM_JNDI_NAME = "TransactionManager";

	/**
	 * A null domain selects the default TransactionManager binding.
	 */
	public static void enlistXAResource(XAResource xaRes) throws Exception {
		enlistXAResource(null, xaRes);
	}

	public static void enlistXAResource(String txDomainName, XAResource xaRes)
			throws Exception {
		// For domain "tx1" this builds "java:/tx1/TransactionManager", and for null
		// "java:/TransactionManager".
		StringBuffer jndiName = new StringBuffer("java:/");

		if (txDomainName != null) {
			jndiName.append(txDomainName);
			jndiName.append("/");
		}
		jndiName.append(TM_JNDI_NAME);

		try {

			// get tx manager
			Context ctx = JndiSecurityHelper.getInitialContext(null);
			TransactionManager tm = (TransactionManager) ctx
					.lookup(jndiName.toString());
			Transaction tx = tm.getTransaction();
			// With no current transaction the resource is silently not enlisted.
			if (tx != null) {
				tx.enlistResource(xaRes);
			}
		} catch (IllegalStateException ie)   // tx not active
		{
			try {

				// There is only one retry, after a 5 s pause. If it fails for any reason, the
				// original IllegalStateException is rethrown and the retry's own exception is
				// dropped.
				Thread.sleep(5000L);// Try waiting for TM to pick Tx. So, add some latency.
				Context ctx = JndiSecurityHelper.getInitialContext(null);
				TransactionManager tm = (TransactionManager) ctx.lookup(jndiName.toString());
				Transaction tx = tm.getTransaction();
				if (tx != null) {
					tx.enlistResource(xaRes);
				}
			} catch (Exception e) {
				if (JRun.getLogger() != null) {
				    JRun.getLogger().logInfo("TX in prepared state, unable to enlist further resources");
				}
				// TX in Prepared state, so don't try enlisting again.
				throw ie;
			}
		}
		catch (RollbackException re) {
			if (JRun.getLogger() != null) {
			    JRun.getLogger().logInfo("TX Marked for Rollback, unable to enlist");
			}
			// Rethrown after logging so the caller sees the rollback-only state.
			throw re;
		}
	}

	/**
	 * Binds the default UserTransaction and TransactionManager, then each domain's pair under
	 * "<domain>/". Any exception is logged and swallowed, so start succeeds even if binding stops
	 * partway and later names stay unbound.
	 */
	public void start() throws Exception {

		super.start();
		try {
			Context ctx = JndiSecurityHelper.getInitialContext(null);

			// bind the default userTransaction object
			ctx.bind(USERTX_JNDI_NAME, getUserTransaction());
			if (getLogger().isDebugEnabled())
				getLogger()
						.logDebug(
								RB
										.getString(JRunTransactionService.class,
												"JRunTransactionService.defaultTMBound"));
			// bind the default tm object
			ctx.bind(TM_JNDI_NAME, getTransactionManager());
			if (getLogger().isDebugEnabled())
				getLogger()
						.logDebug(
								RB
										.getString(JRunTransactionService.class,
												"JRunTransactionService.defaultUTXBound"));

			Iterator iter = this.getServices();
			while (iter.hasNext()) {
				TXDomainService svc = (TXDomainService) iter.next();
				ContextUtil.bind(ctx, svc.getTXDomainName() + "/"
						+ USERTX_JNDI_NAME, svc.getUserTransaction());
				if (getLogger().isDebugEnabled())
					getLogger()
							.logDebug(
									RB
											.getString(
													JRunTransactionService.class,
													"JRunTransactionService.UTXBound",
													"java:"
															+ svc
																	.getTXDomainName()
															+ "/"
															+ USERTX_JNDI_NAME));
				ContextUtil.bind(ctx, svc.getTXDomainName() + "/"
						+ TM_JNDI_NAME, svc.getTransactionManager());

				if (getLogger().isDebugEnabled())
					getLogger()
							.logDebug(
									RB
											.getString(
													JRunTransactionService.class,
													"JRunTransactionService.TMBound",
													"java:"
															+ svc
																	.getTXDomainName()
															+ "/"
															+ TM_JNDI_NAME));

			}

		} catch (Exception e) {
			getLogger().logError(e.getMessage(), e);
		}

	}

	/**
	 * Unbinds the same names in the same order. Errors are logged, not thrown, and super.stop
	 * always runs afterwards.
	 */
	public void stop() throws Exception {

		try {
			Context ctx = JndiSecurityHelper.getInitialContext(null);

			// unbind the default userTransaction object
			ctx.unbind(USERTX_JNDI_NAME);
			getLogger()
					.logInfo(
							RB
									.getString(JRunTransactionService.class,
											"JRunTransactionService.unboundDefaultUTX"));

			// unbind the default tm object
			ctx.unbind(TM_JNDI_NAME);
			getLogger()
					.logInfo(
							RB.getString(JRunTransactionService.class,
									"JRunTransactionService.unboundDefaultTM"));

			Iterator iter = this.getServices();
			while (iter.hasNext()) {
				TXDomainService svc = (TXDomainService) iter.next();
				// A failure on one name ends the loop, so the names of later domains stay bound.
				ctx.unbind(svc.getTXDomainName() + "/" + USERTX_JNDI_NAME);
				getLogger()
						.logInfo(
								RB
										.getString(
												JRunTransactionService.class,
												"JRunTransactionService.UTXUnBound",
												"java:" + svc.getTXDomainName()
														+ "/"
														+ USERTX_JNDI_NAME));
				ctx.unbind(svc.getTXDomainName() + "/" + TM_JNDI_NAME);
				getLogger()
						.logInfo(
								RB
										.getString(
												JRunTransactionService.class,
												"JRunTransactionService.TMUnBound",
												"java:" + svc.getTXDomainName()
														+ "/" + TM_JNDI_NAME));

			}

		} catch (Exception e) {
			getLogger().logError(e.getMessage(), e);
		}

		super.stop();

	}

	
	
    /**
     * getTransactionManager method.
     *
      * @param txDomainName the name the tx domain to get the tx manager for.
                            if null, will return default trans. manager
     * @return TransactionManager implementation to be returned.
     */
	public TransactionManager getTransactionManager(String txDomainName) {
		
		// A null name falls back to the default domain's manager.
		if(txDomainName == null) return getTransactionManager();
		
		// Uses the lookup below, which returns null for an unknown domain name.
		return getTransactionDomain(txDomainName).getTransactionManager();
	}

	
	/**
	 * getUserTransaction method.
	 * 
	 * @param txDomainName the name the tx domain to get the user transaction for.
                            if null, will return default user transaction
	 * @return UserTransaction implementation to be returned.
	 */
	public UserTransaction getUserTransaction(String txDomainName) {
    	
		if(txDomainName == null) return getUserTransaction();
		
    	return getTransactionDomain(txDomainName).getUserTransaction();    	

    }

	/**
	 * getTransactionDomain method returns
	 * specific TransactionDomain by name.
	 * If such domain does not exist, will 
	 * return null. 
	 * 
	 * If null domain name is provided, will
	 * return default domain,
	 * 
	 * @param txDomainName the name of the TransactionDomain to return.
	 * @return TransactionDomain for the specific domain.
	 */
	public TransactionDomain getTransactionDomain(String txDomainName) {
		// Matching is by exact, case-sensitive equality on the TX domain name. The first matching
		// child service wins.
		if(txDomainName == null) return getTransactionDomain();
		
		Iterator iter = this.getServices();
		while (iter.hasNext()) {
			TXDomainService svc = (TXDomainService) iter.next();
			if (svc.getTXDomainName().equals(txDomainName))
				return svc.getTransactionDomain();

		}
		
		// A name that is not found is logged at info level and returned as null, not thrown.
		getLogger().logInfo(RB.getString(JRunTransactionService.class, "JRunTransactionService.noSuchDomain", txDomainName));
		return null;
	}
    
    /**
     * getTransactionManager method.
     *
     * @return TransactionManager implementation to be returned.
     */
    public TransactionManager getTransactionManager() {
    	return getDefaultTXDomain().getTransactionManager();
    }
    
    
    /**
    * getUserTransaction method.
    *
    * @return UserTransaction implementation to be returned.
    */
    public UserTransaction getUserTransaction() {
    	return getDefaultTXDomain().getUserTransaction();    	

    }

	/**
	 * getTransactionDomain method.
	 * 
	 * @return TransactionDomain implementation.
	 */
	public TransactionDomain getTransactionDomain() {
		return getDefaultTXDomain();
    }
    
	
	
	/**
	 * has Transaction method.
	 * 
	 * @return true if the current system has active tx.
	 */
	public static boolean hasTransaction() {
		// Delegates to the transaction manager implementation's static check, so no domain is
		// consulted.
		return TransactionDomainImpl.hasTransaction();
	}

    
	/**
	 * The default domain is the first child service. This requires at least one child, and each
	 * child must be a TXDomainService or the cast fails.
	 */
	private TransactionDomain getDefaultTXDomain() {
		TXDomainService svc = (TXDomainService) getServices().next();
		return svc.getTransactionDomain();
	}

}
