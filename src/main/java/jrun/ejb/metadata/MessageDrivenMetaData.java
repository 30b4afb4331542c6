/*
 * Deployment metadata for a message-driven bean: transaction type, message selector, acknowledge
 * mode and JMS destination, plus the connection factory resource ref chosen at init. init runs the
 * superclass init, then fills in a missing destination name from the bean's resource-env-refs and
 * picks a matching connection factory from its resource refs. It then validates by looking the
 * destination up in JNDI and only logs failures. Client ID and pool sizes are not stored here;
 * they are read from and written to the JRun-specific metadata returned by getJRunMetaData.
 */
package jrun.ejb.metadata;

import java.util.Iterator;

import javax.jms.Destination;
import javax.jms.Session;
import javax.naming.NamingException;

import jrun.deployment.DeploymentException;
import jrun.j2ee.metadata.ResourceEnvRefMetaData;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.jms.JMSAdminHelper;
import jrun.naming.JndiSecurityHelper;

import solberel.logger.LoggerService;
import solberel.util.RB;

public class MessageDrivenMetaData extends EJBMetaData {

    public static final String BEAN = "Bean";
    public static final String CONTAINER = "Container";
    private static final String[] transactionType_values = new String[]{BEAN, CONTAINER};

    public static final String AUTO_ACKNOWLEDGE = "Auto-acknowledge";
    public static final String DUPS_OK_ACKNOWLEDGE = "Dups-ok-acknowledge";
    private static final String[] acknowledgeMode_values = new String[]{AUTO_ACKNOWLEDGE, DUPS_OK_ACKNOWLEDGE};

    private String transactionType;
    private String messageSelector;
    /**
     * Defaults to the auto-acknowledge string, so an unset mode maps to Session.AUTO_ACKNOWLEDGE.
     */
    private String acknowledgeMode = AUTO_ACKNOWLEDGE;
    private MessageDrivenDestinationMetaData messageDrivenDestinationMetaData;

    /**
     * Package-private and transient; set by initConnectionFactory or
     * setConnectionFactoryResourceRefMetaData, and null until a matching resource ref is found.
     */
    transient ResourceRefMetaData connectionFactoryResourceRefMetaData;

    public MessageDrivenMetaData() {
        super();
    }

    public int getAcknowledgeMode() {
        // Maps the stored string to a javax.jms.Session constant, matching case-insensitively.
        // Null or unrecognized text falls back to AUTO_ACKNOWLEDGE, so "dups-ok-acknowledge" gives
        // DUPS_OK_ACKNOWLEDGE and "Client" gives AUTO_ACKNOWLEDGE.
        int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
        if (AUTO_ACKNOWLEDGE.equalsIgnoreCase(this.acknowledgeMode)) {
            acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
        }
        else if (DUPS_OK_ACKNOWLEDGE.equalsIgnoreCase(this.acknowledgeMode)) {
            acknowledgeMode = Session.DUPS_OK_ACKNOWLEDGE;
        }
        return acknowledgeMode;
    }

    public String getClientID() {
        // The JRun-specific metadata must be the jrun subpackage's MessageDrivenMetaData, or the
        // cast throws ClassCastException.
        jrun.ejb.metadata.jrun.MessageDrivenMetaData messageDrivenMetaData = (jrun.ejb.metadata.jrun.MessageDrivenMetaData) getJRunMetaData();
        return messageDrivenMetaData.getClientID();
    }
    
    public int getMaxPoolSize() {
        int rval = 0;
        jrun.ejb.metadata.jrun.MessageDrivenMetaData jrunMDBMetaData = 
            (jrun.ejb.metadata.jrun.MessageDrivenMetaData)getJRunMetaData();
        // Reads the pool limit from the server-session-pool section of the JRun-specific metadata,
        // and the starting 0 is overwritten.
        rval = jrunMDBMetaData.getServerSessionPoolMetaData().getMaximumPoolSize();
        return rval;
    }

    public int getMaxLapPoolSize() {
        int rval = 0;
        jrun.ejb.metadata.jrun.MessageDrivenMetaData jrunMDBMetaData = 
            (jrun.ejb.metadata.jrun.MessageDrivenMetaData)getJRunMetaData();
        rval = jrunMDBMetaData.getServerSessionPoolMetaData().getMaxLapSizeSize();
        return rval;
    }

    public int getMinPoolSize() {
        int rval = 0;
        jrun.ejb.metadata.jrun.MessageDrivenMetaData jrunMDBMetaData = 
            (jrun.ejb.metadata.jrun.MessageDrivenMetaData)getJRunMetaData();
        rval = jrunMDBMetaData.getServerSessionPoolMetaData().getMinimumPoolSize();
        return rval;
    }

    public void setConnectionFactoryResourceRefMetaData(ResourceRefMetaData metaData) {
        connectionFactoryResourceRefMetaData = metaData; 
    }
    public ResourceRefMetaData getConnectionFactoryResourceRefMetaData() {
        return connectionFactoryResourceRefMetaData;
    }
    
    public String getDestinationName() {
        // Requires the destination metadata to be set, or this throws NullPointerException.
        return messageDrivenDestinationMetaData.getDestinationName();
    }

    public MessageDrivenDestinationMetaData getMessageDrivenDestinationMetaData() {
        return messageDrivenDestinationMetaData;
    }

    public String getMessageSelector() {
        return messageSelector;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public boolean isBeanManagedTx() {
        // transactionType must be set; matching is case-insensitive, so "bean" counts as
        // bean-managed.
        return transactionType.equalsIgnoreCase(BEAN);
    }

    public boolean isContainerManagedTx() {
        return transactionType.equalsIgnoreCase(CONTAINER);
    }

    public boolean isEntity() {
        return false;
    }

    public boolean isMessageDriven() {
        return true;
    }

    public boolean isSession() {
        return false;
    }

    public void setAcknowledgeMode(int acknowledgeMode) {
        // Only AUTO_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE are recognized; any other value, such as
        // Session.CLIENT_ACKNOWLEDGE, leaves the stored mode unchanged.
        if (acknowledgeMode == Session.AUTO_ACKNOWLEDGE) {
            this.acknowledgeMode = AUTO_ACKNOWLEDGE;
        }
        else if (acknowledgeMode == Session.DUPS_OK_ACKNOWLEDGE) {
            this.acknowledgeMode = DUPS_OK_ACKNOWLEDGE;
        }
    }

    public void setMessageDrivenDestinationMetaData(MessageDrivenDestinationMetaData messageDrivenDestinationMetaData) {
        messageDrivenDestinationMetaData.setParent(this);
    }

    public void setMessageSelector(String messageSelector) {
        this.messageSelector = messageSelector;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
    
    /**
     * Fills in a missing destination name from the resource-env-refs whose type matches the
     * destination type, case-insensitively. The first ref flagged as the MDB destination wins at
     * once; without one, the first matching ref is used. For example, with a queue destination and
     * refs A (queue, unflagged) then B (queue, flagged), B is chosen. With only A, A is chosen,
     * and with no match the name stays null. Each ref's type must be non-null.
     */
    private void initDestination() throws DeploymentException {
        String _destinationName = 
            messageDrivenDestinationMetaData.getDestinationName();
        String _optionalMdbDestName = null;
        Iterator           iterator;
        ResourceEnvRefMetaData resEnvRefMetaData;
        String             resourceEnvRefType;
        boolean            _mdbDestination;
        String             destinationType;
        
        iterator = getResourceEnvRefs();
        destinationType = messageDrivenDestinationMetaData.getDestinationType();
        
        if(_destinationName == null) {
            while(iterator.hasNext()) {
                resEnvRefMetaData = (ResourceEnvRefMetaData)iterator.next();
                resourceEnvRefType = resEnvRefMetaData.getResourceEnvRefType();
                _mdbDestination = resEnvRefMetaData.getMdbDestination();
                
                if( (resourceEnvRefType.equalsIgnoreCase(MessageDrivenDestinationMetaData.QUEUE) &&
                     MessageDrivenDestinationMetaData.QUEUE.equalsIgnoreCase(destinationType)) ||
                    ((resourceEnvRefType.equalsIgnoreCase(MessageDrivenDestinationMetaData.TOPIC)) &&
                     MessageDrivenDestinationMetaData.TOPIC.equalsIgnoreCase(destinationType))) {
                    if(_mdbDestination) {
                        /* We got an explicitly marked resource env ref
                         * as the destination. We assume this is the destination and
                         * are done */
                        _destinationName = resEnvRefMetaData.getResourceEnvRefName();
                        break;
                    } else {
                        if(_optionalMdbDestName == null) { 
                            _optionalMdbDestName = resEnvRefMetaData.getResourceEnvRefName();
                        }
                    }
                }
            }
            
            // if no resource env ref was explicitly marked as the mdb destination,
            // fall back to the first one of a matching type
            if(_destinationName == null) {
                _destinationName = _optionalMdbDestName;
            }
            
            // Clearing the JNDI name makes validateDestination resolve it again from the
            // resource-env-ref of the chosen name.
            messageDrivenDestinationMetaData.setDestinationName(_destinationName);
            messageDrivenDestinationMetaData.setDestinationJndiName(null);
        }

        return;
    }

    /**
     * Takes the first resource ref whose res-type is QueueConnectionFactory for a queue
     * destination or TopicConnectionFactory for a topic. If none matches, the previously held ref
     * is kept, and that ref may be null.
     */
    public void initConnectionFactory() throws DeploymentException {
       Iterator           _iterator = null;
       String            destinationType;
       ResourceRefMetaData resourceRefMetaData;

       destinationType = messageDrivenDestinationMetaData.getDestinationType();
       _iterator = getResourceRefs();

       while(_iterator.hasNext()) {
           resourceRefMetaData = (ResourceRefMetaData)_iterator.next();
           String resType = resourceRefMetaData.getResType();
           if((resType.equalsIgnoreCase("javax.jms.QueueConnectionFactory") &&
               destinationType.equalsIgnoreCase(MessageDrivenDestinationMetaData.QUEUE) ) ||
              ((resType.equalsIgnoreCase("javax.jms.TopicConnectionFactory")) &&
               destinationType.equalsIgnoreCase(MessageDrivenDestinationMetaData.TOPIC)))
               {
                   connectionFactoryResourceRefMetaData = resourceRefMetaData;
                   break;
               }
       }

       return;
    }

    /**
     * Fails with a DeploymentException when no connection factory ref has been found; otherwise
     * returns true.
     */
    private boolean validateConnectionFactory() 
        throws DeploymentException {
        
        boolean _valid = true;
        
        if(connectionFactoryResourceRefMetaData == null) {
            String message =
                RB.getString(this, "MessageDrivenMetaData.ConnectionFactoryNotFound");
            
            throw new DeploymentException(message);
        }
        
        return _valid;
    }//validateConnectionFactory()

    /**
     * Resolves the destination's JNDI name and checks that it is bound. A null destination name
     * fails at once. A missing JNDI name is taken from the resource-env-ref with the same name and
     * stored back, so later calls skip that step.
     */
    private boolean validateDestination() throws DeploymentException {
        boolean _valid = true;
        String _destinationName = 
            messageDrivenDestinationMetaData.getDestinationName();
        String _jndiName = 
            messageDrivenDestinationMetaData.getDestinationJndiName();
        ResourceEnvRefMetaData _resEnvRefMD = null;
        
        if(_destinationName == null) {
            throw new DeploymentException(
                                          RB.getString(this,
                                                       "MessageDrivenMetaData.InvalidDestination",
                                                       " destinationName = null"));
        }
            
        if( _jndiName == null) {
            _resEnvRefMD = getResourceEnvRefByName(_destinationName);
            _jndiName = _resEnvRefMD.getJNDIName();
            messageDrivenDestinationMetaData.setDestinationJndiName(_jndiName);
        }
        String _finalName = null;
        try {
            // The stored JNDI name is passed through JMSAdminHelper before the lookup. A null
            // lookup result is turned into a NamingException so that it reports like a failed
            // lookup.
            _finalName = JMSAdminHelper.getDestinationJndiName(_jndiName, getMessageDrivenDestinationMetaData().isQueue());
            Destination dest = (Destination)JndiSecurityHelper.getInitialContext(null).lookup(_finalName);
            if(dest == null) {
                throw new NamingException("dest = null");
            }
        } catch(NamingException namingException) {
            String message =
                RB.getString(this,
                             "MessageDrivenMetaData.InvalidDestination",
                             "jrun:/"+ _finalName);
            
            throw new DeploymentException(message);
        } catch(Throwable th) {
            String message =
                RB.getString(this,
                             "MessageDrivenMetaData.InvalidDestination",
                             "jrun:/"+ _finalName + " - (Throwable: " + th + ")" );
                
            throw new DeploymentException(message);
        }
        
        return _valid;
    }//validateDestination()
    
    /**
     * Returns whether the destination validated. The connection factory lookup runs only after the
     * destination check passes, so a bad destination leaves the factory unresolved. With excFlag
     * true a DeploymentException propagates; with false it is logged as a warning and false is
     * returned.
     */
    public boolean validate(boolean excFlag) 
        throws DeploymentException {
        boolean _valid = false;
        
        try {
            if(messageDrivenDestinationMetaData.getDestinationName() == null) {
                initDestination();
            }
            _valid = validateDestination();
            if(connectionFactoryResourceRefMetaData == null) {
                initConnectionFactory();
            }
            
        } catch (DeploymentException de) {
            if(excFlag) {
                throw de;
            } else {
                LoggerService.createDefaultLogger().logWarning(de.getMessage());
                _valid = false;
            }
        }

        return _valid;
    }//validate()
        
    public void init() throws DeploymentException {
        // Runs the superclass setup before the destination and connection factory are resolved
        // from the inherited resource references.
        super.init();
        
        // Because the name and factory are resolved here first, the guarded calls inside validate
        // repeat only when one of them is still missing.
        initDestination();
        initConnectionFactory();
        // validation problems are only logged as warnings
        validate(false/*exception*/);
    }

    public void setClientID(String clientID) {
        // Writes through to the JRun-specific metadata, so this object keeps no client ID of its
        // own.
        jrun.ejb.metadata.jrun.MessageDrivenMetaData messageDrivenMetaData = (jrun.ejb.metadata.jrun.MessageDrivenMetaData) getJRunMetaData();
        messageDrivenMetaData.setClientID(clientID);
    }

}
