package jrun.transaction;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import solberel.kernel.ConfigurableServicePartitionMBean;
import tyrex.tm.TransactionDomain;

/**
 * Management view of JRunTransactionService. For the methods that take a domain name, null selects
 * the default domain, which is the first configured TX domain service.
 */
public interface JRunTransactionServiceMBean
    extends ConfigurableServicePartitionMBean {

    /**
     * Leading ":" with no domain part, unlike ClusterTransactionCoordinatorMBean.OBJECT_NAME,
     * which is a bare name.
     */
    public static final String OBJECT_NAME = ":service=JRunTransactionService";
	
	
	/**
	 * getTransactionManager method.
	 * 
	 * @param txDomainName the name the tx domain to get the tx manager for.
                            if null, will return default trans. manager
	 * @return TransactionManager implementation to be returned.
	 */
	public TransactionManager getTransactionManager(String txDomainName);

	
	/**
	 * getUserTransaction method.
	 * 
	 * @param txDomainName the name the tx domain to get the user transaction for.
                            if null, will return default user transaction
	 * @return UserTransaction implementation to be returned.
	 */
	public UserTransaction getUserTransaction(String txDomainName);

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
	public TransactionDomain getTransactionDomain(String txDomainName);
    
    /**
     * getTransactionManager method.
     *
     * @return TransactionManager implementation to be returned.
     */
    public TransactionManager getTransactionManager();
    
    
    /**
    * getUserTransaction method.
    *
    * @return UserTransaction implementation to be returned.
    */
    public UserTransaction getUserTransaction();

	/**
	 * getTransactionDomain method.
	 * 
	 * @return TransactionDomain implementation.
	 */
	public TransactionDomain getTransactionDomain();
    

}
