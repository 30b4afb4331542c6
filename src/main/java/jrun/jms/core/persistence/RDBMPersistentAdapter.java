package jrun.jms.core.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.sql.DataSource;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.config.AdapterConfigMetaData;
import jrun.jms.core.config.PersistenceAdapterMetaData;
import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.message.MessageId;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.messagemgr.PersistentMessageHandle;
import jrun.naming.JndiSecurityHelper;

import solberel.persistence.JDBCMappingsMetaData;
import solberel.persistence.JDBCStoreManager;
import solberel.persistence.JRunDBMetaData;
import solberel.persistence.PersistenceStoreFactory;
import solberel.persistence.PersistentField;
import solberel.persistence.PersistentObject;
import solberel.persistence.SerializablePersistentObject;
import solberel.persistence.TypeMappingMetaData;
import solberel.util.RB;
import solberel.util.StringUtils;

/**
 * Provides methods to save and retrieve various JMS data and messages.
 */
public class RDBMPersistentAdapter
    extends AbstractPersistentAdapter
{
    //
    // Persistence field types
    //
    private static final Class LONG = Long.class;
    /**
     * Serialized blob columns are typed as Object, so the type mapping returns whatever SQL type
     * it uses for a plain Java Object.
     */
    private static final Class BLOB = Object.class;
    private static final Class BOOL = Boolean.class;
    private static final Class CSTR = String.class;

    //
    // Message Table
    //
    private static final String MESSAGE_TABLE_NAME = "messages";
    private static final String MESSAGE_OBJ_CLASS = "jrun.jms.core.persistence.RDBMMessage";
    /**
     * The three MESSAGE arrays are read in parallel: entry i of the column names, the field names
     * and the field types all describe the same column. Adding, removing or reordering an entry in
     * one array without doing the same in the other two puts the wrong SQL type under a column
     * name.
     */
    private static final String[] MESSAGE_TABLE_COL_NAMES =
    {
        "dbkey",
        "id",
        "destId",
        "type",
        "priority",
        "acceptTime",
        "expireTime",
        "processedFlag",
        "message",
    };
    /**
     * Each name must be a field declared directly on MESSAGE_OBJ_CLASS, because
     * lookupPersistentField resolves it with getDeclaredField. Setup fails with
     * NoSuchFieldException if a name does not match.
     */
    private static final String[] MESSAGE_OBJ_FIELD_NAMES =
    {
        "key",
        "id",
        "destId",
        "type",
        "priority",
        "acceptTime",
        "expireTime",
        "processedFlag",
        "message",
    };
    /**
     * These types only decide the SQL column type when the tables are auto-created. They must stay
     * in the same order as MESSAGE_TABLE_COL_NAMES.
     */
    private static final Class[] MESSAGE_OBJ_FIELD_TYPES = 
    {
        LONG, // dbKey
        LONG, // id
        LONG, // destId
        CSTR, // type
        LONG, // priority
        LONG, // acceptTime
        LONG, // expireTime
        BOOL, // processedFlag
        BLOB, // message
    };

    private static final String MESSAGE_PKEY_CLASS = "jrun.jms.core.persistence.DbKey";
    private static final String MESSAGE_PKEY_FIELD_NAME = "key";

    //
    // Handle Table
    //
    private static final String HANDLE_TABLE_NAME = "handles";
    private static final String HANDLE_OBJ_CLASS = "jrun.jms.core.persistence.RDBMHandle";
    /**
     * The handle arrays must stay aligned index by index, in the same way as the message arrays.
     */
    private static final String[] HANDLE_TABLE_COL_NAMES =
    {
        "dbkey",
        "msgId",
        "consumerId",
        "destId",
        "deliveredFlag",
        "expireTime",
        "handle",
    };
    private static final String[] HANDLE_OBJ_FIELD_NAMES =
    {
        "key",
        "msgId",
        "consumerId",
        "destId",
        "deliveredFlag",
        "expireTime",
        "handle",
    };
    private static final Class[] HANDLE_OBJ_FIELD_TYPES = 
    {
        LONG, // key
        LONG, // msgId
        LONG, // consumerId
        LONG, // destId
        BOOL, // deliveredFlag
        LONG, // expireTime
        BLOB, // handle
    };

    private static final String HANDLE_PKEY_CLASS = "jrun.jms.core.persistence.DbKey";
    private static final String HANDLE_PKEY_FIELD_NAME = "key";

    //
    // Destination Table
    //
    private static final String DESTINATION_TABLE_NAME = "destinations";
    private static final String DESTINATION_OBJ_CLASS = "jrun.jms.core.persistence.RDBMDestination";
    /**
     * The destination arrays must stay aligned index by index: key, name, isQueue, then the
     * serialized destination.
     */
    private static final String[] DESTINATION_TABLE_COL_NAMES =
    {
        "dbkey",
        "name",
        "isQueue",
        "destination",
    };
    private static final String[] DESTINATION_OBJ_FIELD_NAMES =
    {
        "key",
        "name",
        "isQueue",
        "destination",
    };
    private static final Class[] DESTINATION_OBJ_FIELD_TYPES = 
    {
        LONG, // key
        CSTR, // name
        BOOL, // isQueue
        BLOB, // destination
    };

    private static final String DESTINATION_PKEY_CLASS = "jrun.jms.core.persistence.DbKey";
    private static final String DESTINATION_PKEY_FIELD_NAME = "key";

    //
    // Consumer Table
    //
    private static final String CONSUMER_TABLE_NAME = "consumers";
    private static final String CONSUMER_OBJ_CLASS = "jrun.jms.core.persistence.RDBMConsumer";
    /**
     * The consumer arrays must stay aligned index by index. Consumers are stored by name and topic
     * string, with no serialized blob.
     */
    private static final String[] CONSUMER_TABLE_COL_NAMES =
    {
        "dbkey",
        "name",
        "topic",
    };
    private static final String[] CONSUMER_OBJ_FIELD_NAMES =
    {
        "key",
        "name",
        "topic",
    };
    private static final Class[] CONSUMER_OBJ_FIELD_TYPES = 
    {
        LONG, // key
        CSTR, // name
        CSTR, // topic
    };

    private static final String CONSUMER_PKEY_CLASS = "jrun.jms.core.persistence.DbKey";
    private static final String CONSUMER_PKEY_FIELD_NAME = "key";

    /**
     * Package-private constructor instantiates a database persistence adapter.
     */
    RDBMPersistentAdapter()
    {
        // Empty
    }

    /**
     * Sets up all the correct database table persistent stores.
     * @param metaData Persistence store configuration data.
     * @exception FailedToCreateStoreException thrown if the adapter cannot
     * create its tables for; Messages, Destinations, Handles and Consumers.
     * @see PersistenceManagerMetaData class.
     */
    public void setupPersistentStore( PersistenceManagerMetaData metaData )
        throws FailedToCreateStoreException
    {
        //
        // Get application meta data from the passed parameter.
        //
        PersistenceAdapterMetaData persistenceAdapterMetaData =
            metaData.getPersistenceAdapterMetaData();
        AdapterConfigMetaData adapterConfigMetaData =
            persistenceAdapterMetaData.getAdapterConfigMetaData();

        //
        // Create Generic JDBC Persistent Stores.
        //
        try
        {
            // All four stores are created before any is initialized. A failure here is reported as
            // a single createStoreFailed error, and the cause is dropped.
            m_messagePersistentStore =
                PersistenceStoreFactory.createJDBCPersistenceStore();
            m_handlePersistentStore =
                PersistenceStoreFactory.createJDBCPersistenceStore();
            m_consumerPersistentStore = 
                PersistenceStoreFactory.createJDBCPersistenceStore();
            m_destinationPersistentStore =
                PersistenceStoreFactory.createJDBCPersistenceStore();
        }
        catch ( Exception e )
        {
            String strMsg = RB.getString( this, "RDBMAdapter.createStoreFailed" );
            throw new FailedToCreateStoreException( strMsg );
        }
        
        //
        // Initialize the MESSAGE store.
        //
        try
        {
            // Each store is configured from its own SQL mapping section, then bound to its row
            // class and its persistent field list.
            JDBCMappingsMetaData jdbcMetaData = adapterConfigMetaData.getMessageSql();
            // don't create tables, yet
            jdbcMetaData.setCreateTable( false );
            jdbcMetaData.setDeleteTable( false );
            jdbcMetaData.setDataSourceName( adapterConfigMetaData.getDataSourceMetaData().getJNDIName() );
            
            // set the objectClass, primaryKey, and members
            jdbcMetaData.setObjectClass( MESSAGE_OBJ_CLASS );
            jdbcMetaData.setPrimaryKeyClass( MESSAGE_PKEY_CLASS );
            jdbcMetaData.setPersistentFields(
                lookupPersistentFields
                (
                    MESSAGE_OBJ_CLASS,
                    MESSAGE_OBJ_FIELD_NAMES
                ));
            
            // create the storeManager
            JDBCStoreManager storeManager =
                new JDBCStoreManager( ClassLoader.getSystemClassLoader(),
                                      jdbcMetaData );
            // store the storeManager in the persistent store
            m_messagePersistentStore.setStoreManager( storeManager );
            
            // init the store
            m_messagePersistentStore.init();
        }
        catch ( Exception e )
        {
            String strMsg = RB.getString( this,
                                          "RDBMAdapter.initFailed",
                                          RB.getString( this,
                                                        "RDBMAdapter.message" ) );
            throw new FailedToCreateStoreException( strMsg );
        }
        
        //
        // Initialize the HANDLE persistence store.
        //
        try
        {
            JDBCMappingsMetaData jdbcMetaData = adapterConfigMetaData.getHandleSql();
            jdbcMetaData.setCreateTable( false );
            jdbcMetaData.setDeleteTable( false );
            jdbcMetaData.setDataSourceName( adapterConfigMetaData.getDataSourceMetaData().getJNDIName() );

            jdbcMetaData.setObjectClass( HANDLE_OBJ_CLASS );
            jdbcMetaData.setPrimaryKeyClass( HANDLE_PKEY_CLASS );
            jdbcMetaData.setPersistentFields(
                lookupPersistentFields
                (
                    HANDLE_OBJ_CLASS,
                    HANDLE_OBJ_FIELD_NAMES
                ));
            
            JDBCStoreManager storeManager =
                new JDBCStoreManager( ClassLoader.getSystemClassLoader(),
                                      jdbcMetaData );
            m_handlePersistentStore.setStoreManager( storeManager );
            m_handlePersistentStore.init();
        }
        catch ( Exception e )
        {
            String strMsg = RB.getString( this,
                                          "RDBMAdapter.initFailed",
                                          RB.getString( this,
                                                        "RDBMAdapter.handle" ) );
            throw new FailedToCreateStoreException( strMsg );
        }

        //
        // Initialize the CONSUMER persistence store.
        //
        try
        {
            JDBCMappingsMetaData jdbcMetaData = adapterConfigMetaData.getConsumerSql();
            jdbcMetaData.setCreateTable( false );
            jdbcMetaData.setDeleteTable( false );
            jdbcMetaData.setDataSourceName( adapterConfigMetaData.getDataSourceMetaData().getJNDIName() );
            
            jdbcMetaData.setObjectClass( CONSUMER_OBJ_CLASS );
            jdbcMetaData.setPrimaryKeyClass( CONSUMER_PKEY_CLASS );
            jdbcMetaData.setPersistentFields(
                lookupPersistentFields
                (
                    CONSUMER_OBJ_CLASS,
                    CONSUMER_OBJ_FIELD_NAMES
                ));
            
            JDBCStoreManager storeManager =
                new JDBCStoreManager( ClassLoader.getSystemClassLoader(),
                                      jdbcMetaData );
            m_consumerPersistentStore.setStoreManager( storeManager );
            m_consumerPersistentStore.init();
        }
        catch ( Exception e )
        {
            String strMsg = RB.getString( this,
                                          "RDBMAdapter.initFailed",
                                          RB.getString( this,
                                                        "RDBMAdapter.consumer" ) );
            throw new FailedToCreateStoreException( strMsg );
        }

        //
        // Initialize the DESTINATION persistence store.
        //
        try
        {
            JDBCMappingsMetaData jdbcMetaData = adapterConfigMetaData.getDestinationSql();
            jdbcMetaData.setCreateTable( false );
            jdbcMetaData.setDeleteTable( false );
            jdbcMetaData.setDataSourceName( adapterConfigMetaData.getDataSourceMetaData().getJNDIName() );
            
            jdbcMetaData.setObjectClass( DESTINATION_OBJ_CLASS );
            jdbcMetaData.setPrimaryKeyClass( DESTINATION_PKEY_CLASS );
            jdbcMetaData.setPersistentFields(
                lookupPersistentFields
                (
                    DESTINATION_OBJ_CLASS,
                    DESTINATION_OBJ_FIELD_NAMES
                ));
            
            JDBCStoreManager storeManager =
                new JDBCStoreManager( ClassLoader.getSystemClassLoader(),
                                      jdbcMetaData );
            m_destinationPersistentStore.setStoreManager( storeManager );
            m_destinationPersistentStore.init();
        }
        catch ( Exception e )
        {
            String strMsg = RB.getString( this,
                                          "RDBMAdapter.initFailed",
                                          RB.getString( this,
                                                        "RDBMAdapter.destination" ) );
            throw new FailedToCreateStoreException( strMsg );
        }

        // requiredTablesExist only learns that tables are missing when a findAll query throws. So
        // a query that fails for any other reason, such as a bad connection, is also treated as
        // missing tables.
        if ( requiredTablesExist() == false )
        {
            //
            // The tables are missing; create them only if the
            // auto-creation option is enabled.
            //
            if ( persistenceAdapterMetaData.
                 getAdapterConfigMetaData().getAutoCreateTables() == false )
            {
                throw new FailedToCreateStoreException(
                    RB.getString( this, "RDBMAdapter.tablesDoNotExist" ) );
            }
            
            // We have permission to try to create tables
            try
            {
                String strDataSourceName =
                    persistenceAdapterMetaData.
                        getAdapterConfigMetaData().getDataSourceMetaData().getJNDIName();
                // The tables are created in the order messages, handles, destinations, consumers.
                // If one statement fails, the tables already created stay in place and the rest
                // are not attempted.
                createTables( strDataSourceName );
            }
            catch ( Exception e )
            {
                //
                // report the exception message of the failed creation
                //
                throw new FailedToCreateStoreException(
                    RB.getString( this,
                                  "RDBMAdapter.tableCreateFailed", 
                                  e.getLocalizedMessage() ) );
            }
        }

        // 
        // Verify that the table version numbers are compatible with the
        // expected values.
        //
        if ( tableVersionIsCorrect() == false )
        {
            throw new FailedToCreateStoreException(
                RB.getString( this, "RDBMAdapter.versionNumberIncorrect" ) );
        }
    }

    /**
     * Destroys the message, consumer, destination and handle persistent
     * stores. Errors while destroying a store are ignored.
     */
    public void closePersistentStore()
    {
        // A field is set to null only after its store is destroyed without error. Calling this a
        // second time gives a NullPointerException on each store, which the empty catch blocks
        // swallow, so repeated calls have no effect.
        try
        {
            m_messagePersistentStore.destroy();
            m_messagePersistentStore = null;
        }
        catch ( Exception e )
        {
            // empty
        }

        try
        {
            m_consumerPersistentStore.destroy();
            m_consumerPersistentStore = null;
        }
        catch ( Exception e )
        {
            // empty
        }

        try
        {
            m_destinationPersistentStore.destroy();
            m_destinationPersistentStore = null;
        }
        catch ( Exception e )
        {
            // empty
        }

        try
        {
            m_handlePersistentStore.destroy();
            m_handlePersistentStore = null;
        }
        catch( Exception e )
        {
            // empty
        }
    }

    /**
     * Adds the specified message to the database.
     * @param message Message to be stored.
     * @return Flag indicating if the operation was successful.
     * Currently always returns true.
     * @exception PersistenceException Thrown if there were problems performing
     * the persistence operation.
     */
    public boolean addMessage( MessageImpl message )
        throws PersistenceException
    {
        boolean bResult = false;
        try
        {
            // Keys for every table come from the same m_idGenerator, so a key value is unique
            // across messages, handles, destinations and consumers together.
            DbKey keyObj = m_idGenerator.createKey();
            // If the destination has no row, destId is 0 and the message is still stored under
            // destination 0.
            long destId =
                getDestinationKeyValue( (JmsDestination)message.getJMSDestination() );

            RDBMMessage msgEntry = new RDBMMessage();
            msgEntry.setKey( keyObj.getKey() );
            msgEntry.setId( message.getMessageId().getId() );
            msgEntry.setDestId( destId );
            msgEntry.setType( message.getJMSType() );
            msgEntry.setPriority( message.getJMSPriority() );
            msgEntry.setAcceptTime( message.getAcceptedTime() );
            msgEntry.setExpireTime( message.getJMSExpiration() );
            msgEntry.setProcessedFlag( message.getProcessed() );
            // The whole message is stored as a serialized blob. The separate columns copy a few of
            // its fields so the finder queries can filter on them.
            msgEntry.setMessage( serialize( message ) );
            PersistentObject pObj = new SerializablePersistentObject( msgEntry );
            m_messagePersistentStore.create( keyObj, pObj );
            bResult = true;
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return bResult;
    }

    /**
     * Updates the processed flag of the database entry for the specified message.
     * @param newMessage Updated message to be stored.
     * @return True if a matching entry was found and updated.
     * @exception PersistenceException Thrown if there were problems performing
     * the persistence operation.
     */
    public boolean updateMessage( MessageImpl newMessage )
        throws PersistenceException
    {
        boolean bResult = false;
        try
        {
            long id = newMessage.getMessageId().getId();
            
            Object[] args = new Object[] { new Long( id ) };
            // Only the first row the finder returns is used. Any further rows with the same
            // message id are left unchanged.
            Collection results = m_messagePersistentStore.findBy( "findByMessageId", args );
            
            if ( results.isEmpty() == false )
            {
                Object key = results.iterator().next();
                RDBMMessage msgEntry = new RDBMMessage();
                PersistentObject pObj = new SerializablePersistentObject( msgEntry );
                m_messagePersistentStore.load( key, pObj );
                // Only the processedFlag column is rewritten, and the serialized blob keeps its
                // old processed state. This is why readers copy processedFlag back onto the
                // message after deserializing it.
                msgEntry.setProcessedFlag( newMessage.getProcessed() );
                pObj = new SerializablePersistentObject( msgEntry );
                m_messagePersistentStore.store( key, pObj );
                bResult = true;
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return bResult;
    }

    /**
     * Removes a Message from the database.
     * @param id The message ID.
     * @return True if a matching message was found and removed.
     * @exception PersistenceException Thrown if there were problems performing
     * the persistence operation.
     */
    public boolean removeMessage( String id )
        throws PersistenceException
    {
        boolean bResult = false;
        try
        {
            // The string is parsed by MessageId, and lookups use only its numeric part.
            MessageId msgId = new MessageId( id );
            long msgIdVal = msgId.getId();
            Object[] args = new Object[] { new Long( msgIdVal ) };
            Collection results =
                m_messagePersistentStore.findBy( "findByMessageId", args );
            if ( results.isEmpty() == false )
            {
                Object key = results.iterator().next();
                // This removes only the message row. Handles that refer to the message are not
                // touched here.
                m_messagePersistentStore.remove( key );
                bResult = true;
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return bResult;
    }

    /**
     * Removes all expired messages from the database.
     * @return Total number of messages deleted.
     * @exception PersistenceException Thrown if there were problems performing
     * the persistence operation.
     */
    public int removeExpiredMessages()
        throws PersistenceException
    {
        int iResult = 0;
        Date dateNow = new Date();
        // Current time in milliseconds since the epoch. findExpired is given this value, so expiry
        // is judged against the server clock when the call is made.
        long timeNow = dateNow.getTime();
        Object[] args = new Object[]
        {
            new Long( timeNow )
        };

        Collection results = null;
        try
        {
            results = m_messagePersistentStore.findBy( "findExpired", args );
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }

        if ( ( results != null ) && ( results.isEmpty() == false ) )
        {
            Iterator i = results.iterator();
            // The first row that fails to remove stops the loop with an exception. Rows already
            // removed stay removed, and the partial count is not returned.
            while ( i.hasNext() )
            {
                Object key = i.next();
                try
                {
                    m_messagePersistentStore.remove( key );
                    iResult++;
                } 
                catch ( Exception e )
                {
                    throw new PersistenceException( e.getMessage(), e );
                }
            }
        }
        return iResult;
    }

    /**
     * Returns handles for all non-expired messages in the database whose
     * destination matches 'destination' param.
     * @param destination The destination of interest.
     * @return Vector of PersistentMessageHandles.
     * @exception PersistenceException Thrown if there were problems performing
     * the persistence operation.
     */
    public Vector getNonExpiredMessages( JmsDestination destination )
        throws PersistenceException
    {
        Vector vecResults = new Vector();
        long destId = 0;

        // If the destination lookup fails or finds nothing, destId stays 0. The query then runs
        // against destination 0 instead of throwing.
        try
        {
            destId = getDestinationKeyValue( destination );
        } 
        catch ( JMSException e )
        {
            // empty
        }

        Date dateNow = new Date();
        long timeNow = dateNow.getTime();
        Object[] args = new Object[]
        {
            new Long( timeNow ),
            new Long( destId )
        };

        Collection results = null;
        try
        {
            results =
                m_messagePersistentStore.findBy( "findNonExpiredByDestination", args );
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }

        if ( ( results != null ) && ( results.isEmpty() == false ) )
        {
            Iterator i = results.iterator();
            while ( i.hasNext() )
            {
                Object key = i.next();
                try
                {
                    RDBMMessage msgEntry = new RDBMMessage();
                    PersistentObject pObj =
                        new SerializablePersistentObject( msgEntry );
                    m_messagePersistentStore.load( key, pObj );
                    // Handles are built from the deserialized message only. The processedFlag
                    // column is not copied here, unlike in getMessage and getMessages.
                    MessageImpl message =
                        (MessageImpl)deserialize( msgEntry.message );
                    PersistentMessageHandle handle =
                        new PersistentMessageHandle( message );
                    vecResults.add( handle );
                } 
                catch ( Exception e )
                {
                    throw new PersistenceException( e.getMessage(), e );
                }
            }
        }
        return vecResults;
    }

    /**
     * Obtains a message from the database matching the specified id.
     * @param id The message ID.
     * @return The Message object or null if a match was not found.
     * @exception PersistenceException Thrown if there were problems performing
     * the persistence operation.
     */
    public MessageImpl getMessage( String id )
        throws PersistenceException
    {
        MessageImpl messageResult = null;
        
        try
        {
            MessageId msgId = new MessageId( id );
            long msgIdVal = msgId.getId();
            Object[] args = new Object[] { new Long( msgIdVal ) };
            Collection results =
                m_messagePersistentStore.findBy( "findByMessageId", args );
            if ( results.isEmpty() == false )
            {
                DbKey key = (DbKey)results.iterator().next();
                RDBMMessage msgEntry = new RDBMMessage();
                PersistentObject pObj = new SerializablePersistentObject( msgEntry );
                m_messagePersistentStore.load( key, pObj );
                messageResult = (MessageImpl)deserialize( msgEntry.message );
                // The column value wins over the processed state inside the blob, because
                // updateMessage writes only the column.
                messageResult.setProcessed( msgEntry.processedFlag );
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return messageResult;
    }

    /**
     * Returns a vector of messages that match the specified destination,
     * priority and time.
     * @param handle The value object containing matching destination,
     * accepted time and priority values.
     * @return Vector of Messages, up to a maximum of 20.
     * @exception PersistenceException
     */
    public Vector getMessages( PersistentMessageHandle handle ) 
        throws PersistenceException
    {
        Vector vecResults = new Vector();
        Collection results = null;

        try
        {
            JmsDestination dest = handle.getDestination();
            int priority = handle.getPriority();
            long acceptTime = handle.getAcceptedTime();
            long destId = getDestinationKeyValue( dest );
            boolean bDestinationIsWildcard = false;
            if ( dest instanceof JmsTopic )
            {
                JmsTopic topic = (JmsTopic)dest;
                bDestinationIsWildcard = topic.isWildCard();
            }
                
            // A wildcard topic has no single destination row, so the query ignores destId and
            // matches successive messages across all destinations.
            if ( bDestinationIsWildcard == true )
            {
                // Priority and accept time are the cursor. The finder returns messages that follow
                // this position, and the caller pages forward by passing the last handle it
                // received.
                Object[] args = new Object[]
                {
                    new Long( priority ),
                    new Long( acceptTime )
                };
                results = m_messagePersistentStore.findBy( "findSuccessiveMessages", 
                    args );
            } 
            else
            {
                Object[] args = new Object[]
                {
                    new Long( priority ),
                    new Long( acceptTime ),
                    new Long( destId )
                };

                results = m_messagePersistentStore.findBy( 
                    "findSuccessiveMessagesByDestination", args );    
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }

        if ( ( results != null ) && ( results.isEmpty() == false ) )
        {
            Iterator i = results.iterator();
            int iMsgCount = 0;
            
            // read up to a max of 20.
            while ( ( i.hasNext() ) && ( iMsgCount < 20 ) )
            {
                try
                {
                    Object keyObj = i.next();
                    RDBMMessage msgEntry = new RDBMMessage();
                    PersistentObject pObj = 
                        new SerializablePersistentObject( msgEntry );
                    m_messagePersistentStore.load( keyObj, pObj );
                    MessageImpl message =
                        (MessageImpl)deserialize( msgEntry.message );
                    // The processedFlag column is copied back onto the message, as in getMessage.
                    message.setProcessed( msgEntry.processedFlag );
                    vecResults.add( message );
                    iMsgCount++;
                } 
                catch ( Exception e )
                {
                    throw new PersistenceException( e.getMessage(), e );
                }
            }
        }
        return vecResults;
    }

    /**
     * Returns a vector of all unprocessed messages in the database.
     * @return Vector of Messages.
     * @exception PersistenceException 
     */
    public Vector getUnprocessedMessages()
        throws PersistenceException
    {
        Vector vecResults = new Vector();
        Collection results = null;

        try
        {
            // An empty argument array is used for finders that take no parameters.
            Object[] args = new Object[0];
            results = m_messagePersistentStore.findBy( 
                "findUnprocessedMessages", args );
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }

        if ( ( results != null ) && ( results.isEmpty() == false ) )
        {
            Iterator i = results.iterator();
            while ( i.hasNext() )
            {
                try
                {
                    Object keyObj = i.next();
                    RDBMMessage msgEntry = new RDBMMessage();
                    PersistentObject pObj =
                        new SerializablePersistentObject( msgEntry );
                    m_messagePersistentStore.load( keyObj, pObj );
                    MessageImpl message =
                        (MessageImpl)deserialize( msgEntry.message );
                    // These messages keep whatever processed state was serialized in the blob. The
                    // column is not copied back here.
                    vecResults.add( message );
                } 
                catch ( Exception e )
                {
                    throw new PersistenceException( e.getMessage(), e );
                }
            }
        }
        return vecResults;
    }

    /**
     * Adds the specified message handle to the database.
     * @param handle The handle to be stored.
     * @return Flag indicating if the operation was successful.
     * Currently always returns true.
     * @exception PersistenceException 
     */
    public boolean addMessageHandle( PersistentMessageHandle handle )
        throws PersistenceException
    {
        boolean bResult = false;
        try
        {
            DbKey keyObj = m_idGenerator.createKey();
            long destId = getDestinationKeyValue( handle.getDestination() );
            // A consumer name with no consumer row gives consumerId 0, for example for a queue
            // receiver that is not a durable subscriber. The handle is still stored under 0.
            long consumerId = getConsumerKeyValue( handle.getConsumerName() );

            RDBMHandle handleEntry = new RDBMHandle();
            handleEntry.setKey( keyObj.getKey() );
            handleEntry.setMsgId( handle.getMessageId().getId() );
            handleEntry.setConsumerId( consumerId );
            handleEntry.setDestId( destId );
            handleEntry.setDeliveredFlag( handle.getDelivered() );
            handleEntry.setExpireTime( handle.getExpiryTime() );
            handleEntry.setHandle( serialize( handle ) );
            PersistentObject pObj = new SerializablePersistentObject( handleEntry );
            m_handlePersistentStore.create( keyObj, pObj );
            bResult = true;
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return bResult;
    }

    /**
     * Updates the delivered flag for the specific handle in the database.
     * @param newHandle The updated handle.
     * @return True if a matching handle was found and updated.
     * @exception PersistenceException 
     */
    public boolean updateMessageHandle( PersistentMessageHandle newHandle )
        throws PersistenceException
    {
        boolean bResult = false;
        try
        {
            long msgId = newHandle.getMessageId().getId();
            long destId = getDestinationKeyValue( newHandle.getDestination() );
            // The lookup key is the triple (message id, consumer key, destination key). It must be
            // built exactly as in addMessageHandle, or the row will not be found.
            long consumerId = getConsumerKeyValue( newHandle.getConsumerName() );

            Object[] args = new Object[]
            {
                new Long( msgId ),
                new Long( consumerId ),
                new Long( destId )
            };
            Collection results =
                m_handlePersistentStore.findBy( "findByMessageConsumerDestIds", args );
                
            if ( results.isEmpty() == false )
            {
                Object keyObj = results.iterator().next();

                RDBMHandle handleEntry = new RDBMHandle();
                PersistentObject pObj = new SerializablePersistentObject( handleEntry );
                m_handlePersistentStore.load( keyObj, pObj );
                // Only deliveredFlag is rewritten. The serialized handle keeps its old delivered
                // state, and getMessageHandles restores the flag from the column.
                handleEntry.setDeliveredFlag( newHandle.getDelivered() );
                pObj = new SerializablePersistentObject( handleEntry );
                m_handlePersistentStore.store( keyObj, pObj );
                bResult = true;
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return bResult;
    }

    /**
     * Removes a handle from the database.
     * @param handle The handle to be removed.
     * @return Flag indicating if the operation was successful.
     * @exception PersistenceException Thrown if there were problems
     * performing the persistence operation.
     */
    public boolean removeMessageHandle( PersistentMessageHandle handle )
        throws PersistenceException
    {
        boolean bFoundEntriesToRemove = false;
        boolean bResult = false;
        
        try
        {
            long msgId = handle.getMessageId().getId();
            long destId = getDestinationKeyValue( handle.getDestination() );
            long consumerId = getConsumerKeyValue( handle.getConsumerName() );

            Object[] args = new Object[]
            {
                new Long( msgId ),
                new Long( consumerId ),
                new Long( destId )
            };

            Collection results =
                m_handlePersistentStore.findBy( "findByMessageConsumerDestIds",
                                                args );
            
            if ( results.isEmpty() == false )
            {
                bFoundEntriesToRemove = true;
                Object keyObj = results.iterator().next();
                // Only the first matching handle row is removed.
                m_handlePersistentStore.remove( keyObj );

                // A queue message has one handle, so its message row is removed together with that
                // handle. A topic message is removed only after its last handle across all
                // consumers is gone.
                if ( handle.getDestination() instanceof JmsQueue )
                {
                    bResult = removeMessage( handle.getMessageId().getIdAsString() );
                } 
                else
                {
                    // if all handles removed then remove message
                    Object[] args2 = new Object[]
                    {
                        new Long( msgId )
                    };
                    Collection handleKeys =
                        m_handlePersistentStore.findBy( "findByMessageId", args2 );
                    // The finder runs after the remove above, so an empty result means the handle
                    // just removed was the last one for this message.
                    if ( handleKeys.isEmpty() == true )
                    {
                        bResult = removeMessage( handle.getMessageId().getIdAsString() );
                    }
                }
            }

            // The result is true whenever a handle row was removed, even if the message row was
            // kept or was not found.
            if ( bFoundEntriesToRemove == true )
            {
                bResult = true;
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return bResult;
    }

    /**
     * Returns a vector of handles that match the specified destination
     * and consumer values
     * @param destination The destination to search.
     * @param name The consumer to search.
     * @return Vector of PersistentMessageHandles.
     * @exception PersistenceException Thrown if there were problems
     * performing the persistence operation.
     */
    public Vector getMessageHandles( JmsDestination destination, String name )
        throws PersistenceException
    {
        Vector vecResults = new Vector();
        Collection results = null;

        try
        {
            long destId = getDestinationKeyValue( destination );
            long consumerId = getConsumerKeyValue(  name );

            Object[] args = new Object[]
            {
                new Long( consumerId ),
                new Long( destId )
            };
            results =
                m_handlePersistentStore.findBy( "findByConsumerDestIds", args );
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }

        if ( ( results != null ) && ( results.isEmpty() == false ) )
        {
            Iterator i = results.iterator();
            while ( i.hasNext() )
            {
                try
                {
                    Object keyObj = i.next();
                    RDBMHandle handleEntry = new RDBMHandle();
                    PersistentObject pObj = 
                        new SerializablePersistentObject( handleEntry );
                    m_handlePersistentStore.load( keyObj, pObj );
                    PersistentMessageHandle handle = 
                        (PersistentMessageHandle)deserialize( handleEntry.handle );
                    // The delivered state comes from the column rather than the blob, because
                    // updateMessageHandle writes only the column.
                    handle.setDelivered( handleEntry.deliveredFlag );
                    vecResults.add( handle );
                } 
                catch ( Exception e )
                {
                    throw new PersistenceException( e.getMessage(), e );
                }
            }
        }
        return vecResults;
    }

    /**
     * Adds a durable consumer to the database.
     * @param topic The consumer's topic.
     * @param consumer The consumer name.
     * @return Flag indicating if the operation was successful.
     * Currently always returns true.
     * @exception PersistenceException Thrown if there were problems
     * performing the persistence operation.
     */
    public boolean addDurableConsumer( String topic, String consumer )
        throws PersistenceException
    {
        boolean bResult = false;
        try
        {
            // Duplicate consumer names are not checked for here. Later lookups by name use only
            // the first row found.
            DbKey keyObj = m_idGenerator.createKey();
            RDBMConsumer consumerEntry = new RDBMConsumer();
            consumerEntry.setKey( keyObj.getKey() );
            consumerEntry.setName( consumer );
            consumerEntry.setTopic( topic );
            PersistentObject pObj = new SerializablePersistentObject( consumerEntry );
            m_consumerPersistentStore.create( keyObj, pObj );
            bResult = true;
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return bResult;
    }

    /**
     * Removes a durable consumer from the database. Removes any handles
     * associated with the consumer first.
     * @param consumerName The consumer to remove.
     * @return True if the consumer and its topic were found and the
     * consumer was removed.
     * @exception PersistenceException Thrown if there were problems
     * performing the persistence operation.
     */
    public boolean removeDurableConsumer( String consumerName )
        throws PersistenceException
    {
        boolean bResult = false;
        try
        {
            Object[] args = new Object[]
            {
                consumerName
            };
            Collection results = 
                m_consumerPersistentStore.findBy( "findByName", args );
            if ( ( results != null ) && ( results.isEmpty() == false ) )
            {
                Object keyForConsumer = results.iterator().next();
                
                RDBMConsumer consumerEntry = new RDBMConsumer();
                PersistentObject pObj = new SerializablePersistentObject( consumerEntry );
                m_consumerPersistentStore.load( keyForConsumer, pObj );
                
                // The consumer row stores its topic by name. If that topic has no destination row,
                // nothing is removed and the method returns false.
                DbKey keyObj = getDestinationKeyByName( consumerEntry.topic );
                if ( keyObj != null )
                {
                    long destId = keyObj.getKey();
                    // The consumer key is looked up again by name. If several rows share the name,
                    // this may not be the same row as keyForConsumer.
                    long consumerId = getConsumerKeyValue(  consumerName );

                    args = new Object[]
                    {
                        new Long( consumerId ),
                        new Long( destId )
                    };

                    // Handles are removed before the consumer row. A failure partway through the
                    // handles leaves the consumer row in place.
                    results =
                        m_handlePersistentStore.findBy( "findByConsumerDestIds", args );
                    if ( ( results != null ) && ( results.isEmpty() == false ))
                    {
                        Iterator i = results.iterator();
                        while ( i.hasNext() )
                        {
                            m_handlePersistentStore.remove( i.next() );
                        }
                    }

                    m_consumerPersistentStore.remove( keyForConsumer );
                    bResult = true;
                }
            }
        } 
        catch ( Exception e )
        {    
            throw new PersistenceException( e.getMessage(), e );
        }
        return bResult;
    }

    /**
     * Tests if the specified durable consumer exists in the database.
     * @param name The consumer name.
     * @return True if the consumer exists.
     * @exception PersistenceException Thrown if there were problems
     * performing the persistence operation.
     */
    public boolean durableConsumerExists( String name )
        throws PersistenceException
    {
        boolean bResult = false;
        
        try
        {
            Object[] args = new Object[]
            {
                name
            };

            Collection results = m_consumerPersistentStore.findBy( "findByName", args );
            // Existence is decided by the first name match only. Duplicate rows still count as
            // existing.
            if ( results.isEmpty() == false )
            {
                bResult = true;
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return bResult;
    }

    /**
     * Returns an enumeration of the names of all durable consumers
     * of the specified topic.
     * @param topic The destination topic.
     * @return Enumeration of consumers.
     * @exception PersistenceException Thrown if there were problems
     * performing the persistence operation.
     */
    public Enumeration getDurableConsumers( String topic )
        throws PersistenceException
    {
        Vector vecResults = new Vector();

        try
        {
            Object[] args = new Object[]
            {
                topic
            };
            
            Collection results = m_consumerPersistentStore.findBy( "findByTopic", args );
            if ( results.isEmpty() == false )
            {
                Iterator i = results.iterator();
                while ( i.hasNext() )
                {
                    // The inner exception is wrapped, and then caught and wrapped again by the
                    // outer catch.
                    try
                    {
                        Object keyObj = i.next();
                        RDBMConsumer consumerEntry = new RDBMConsumer();
                        PersistentObject pObj = new SerializablePersistentObject( consumerEntry );
                        m_consumerPersistentStore.load( keyObj, pObj );
                        vecResults.add( consumerEntry.name );
                    } 
                    catch ( Exception e )
                    {
                        throw new PersistenceException( e.getMessage(), e );
                    }
                }
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        // The enumeration is taken over a local Vector, so later database changes do not affect
        // it.
        return vecResults.elements();
    }

    /**
     * Returns a mapping of all durable consumers and their associated
     * destinations.
     * @return HashMap.
     * @exception PersistenceException Thrown if there were problems
     * performing the persistence operation.
     */
    public HashMap getAllDurableConsumers()
        throws PersistenceException
    {
        HashMap mapResult = new HashMap();

        try
        {
            Object[] args = new Object[0];
            Collection results = m_consumerPersistentStore.findBy( "findAll", args );
            if ( results.isEmpty() == false )
            {
                Iterator i = results.iterator();
                while ( i.hasNext() )
                {
                    try
                    {
                        Object keyObj = i.next();
                        RDBMConsumer consumerEntry = new RDBMConsumer();
                        PersistentObject pObj = new SerializablePersistentObject( consumerEntry );
                        m_consumerPersistentStore.load( keyObj, pObj );
                        // If several consumer rows share a name, the last one loaded replaces the
                        // earlier ones in the map.
                        mapResult.put( consumerEntry.name, consumerEntry.topic );
                    } 
                    catch ( Exception e )
                    {
                        throw new PersistenceException( e.getMessage(), e );
                    }
                }
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return mapResult;
    }

    /**
     * Returns true if a destination is added to the Destinations database table.
     * @param name String Destination name
     * @param queue boolean, true if the destination is a Queue
     * @return boolean
     */
    public boolean addDestination( String name, boolean queue )
        throws PersistenceException
    {
        // A key is drawn from the generator before serialization. If serialization fails, that key
        // value is used up without a row being written.
        DbKey keyObj = m_idGenerator.createKey();
        JmsDestination dest = null;
        // The serialized JmsQueue or JmsTopic is what getAllDestinations returns later. The
        // isQueue column is kept alongside it for queries.
        if ( queue == true )
        {
          dest = new JmsQueue( name );
        } 
        else
        {
          dest = new JmsTopic( name );
        }

        RDBMDestination entry = new RDBMDestination();
        try
        {
            entry.setKey( keyObj.getKey() );
            entry.setName( name );
            entry.setIsQueue ( queue );
            entry.setDestination( serialize(dest) );
        } 
        catch ( JMSException jmse )
        {
            // A serialization failure is reported as false, while a store failure throws.
            return false;
        }
        PersistentObject po  = new SerializablePersistentObject( entry );
        try
        {
            m_destinationPersistentStore.create(keyObj, po);
            return true;
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
    }

    /**
     * Removes a destination from the database.
     * @param destination Destination name.
     * @return True if the destination was found and removed.
     * @exception PersistenceException 
     */
    public boolean removeDestination( String destination )
        throws PersistenceException
    {
        boolean bResult = false;
        try
        {
            DbKey keyObj = getDestinationKeyByName( destination );
            if ( keyObj != null )
            {
                // Only the destination row is removed. Messages and handles that hold its key keep
                // the old value.
                m_destinationPersistentStore.remove( keyObj );
                bResult = true;
            }
        } 
        catch ( Exception e )
        {    
            throw new PersistenceException( e.getMessage(), e );
        }
        return bResult;
    }

    /**
     * Checks to see if the destination exists.
     * @param name The destination name.
     * @return True if the destination exists, otherwise false.
     * @throws PersistenceException
     */
    public boolean checkDestination( String name )
        throws PersistenceException
    { 
        boolean bResult = false;

        try
        {
            DbKey keyObj = getDestinationKeyByName( name );
            if ( keyObj != null )
            {
                bResult = true;
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return bResult;
    }

    /**
     * Returns all destinations in the database.
     * @return Enumeration of destinations.
     * @exception PersistenceException Thrown if there were problems
     * performing the persistence operation.
     */
    public Enumeration getAllDestinations()
        throws PersistenceException
    {
        Vector vecResults = new Vector();
        try
        {
            Object[] args = new Object[0];
            Collection results = m_destinationPersistentStore.findBy( "findAll", args );
            if ( results.isEmpty() == false )
            {
                Iterator i = results.iterator();
                while ( i.hasNext() )
                {
                    try
                    {
                        Object keyObj = i.next();
                        RDBMDestination destEntry = new RDBMDestination();
                        PersistentObject pObj = new SerializablePersistentObject( destEntry );
                        m_destinationPersistentStore.load( keyObj, pObj );
                        JmsDestination dest =
                            (JmsDestination)deserialize( destEntry.destination );
                        vecResults.add( dest );
                    }
                    catch(Exception e)
                    {
                        throw new PersistenceException(e.getMessage(),e);
                    }
                }
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return vecResults.elements();
    }

    /**
     * Returns the number of handles stored for the specified queue.
     * @param name The queue's name.
     * @return Total number of matching handles.
     * @exception PersistenceException 
     */
    public int getQueueMessageCount( String name )
        throws PersistenceException
    {
        int iResult = 0;

        try
        {
            DbKey destKey = getDestinationKeyByName( name );
            if ( destKey != null )
            {
                long destId = destKey.getKey();
                Object[] args = new Object[]
                {
                    new Long( destId )
                };
                Collection results =
                    m_handlePersistentStore.findBy( "findByDestId", args );
                // This counts handle rows for the destination, not message rows. For a queue each
                // message has one handle, so the two counts are equal.
                iResult = results.size();
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return iResult;
    }

    /**
     * Returns the number of handles stored for the specified
     * topic and consumer.
     * @param destination The destination topic string.
     * @param name The consumer name.
     * @return Total number of matching handles.
     * @exception PersistenceException 
     */
    public int getDurableConsumerMessageCount( String destination, String name )
        throws PersistenceException
    {
        int iResult = 0;
        
        try
        {
            DbKey destKey = getDestinationKeyByName( destination );
            if ( destKey != null )
            {
                long destId = destKey.getKey();
                long consumerId = getConsumerKeyValue( name );

                Object[] args = new Object[]
                {
                    new Long( consumerId ),
                    new Long( destId )
                };
                Collection results =
                    m_handlePersistentStore.findBy( "findByConsumerDestIds", args );
                // An unknown consumer name gives consumerId 0, so the count is for handles stored
                // under consumer 0.
                iResult = results.size();
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return iResult;
    }

    /**
     * Removes all messages from the database that have no matching
     * entries in the Handles table.
     * @return Total number of messages removed.
     * @exception PersistenceException 
     */
    public int purgeMessages() 
        throws PersistenceException
    {
        Collection msgKeys = null;

        try
        {
            Object[] args1 = new Object[0];
            msgKeys = m_messagePersistentStore.findBy( "findAll", args1 );
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }

        // The map is keyed by message id. If two rows share an id, only the last key loaded is
        // kept, and only that row can be removed below.
        HashMap mapMsgs = new HashMap();
        
        if ( ( msgKeys != null ) && ( msgKeys.isEmpty() == false ) )
        {
            Iterator i = msgKeys.iterator();
            while ( i.hasNext() )
            {
                try
                {
                    Object keyObj = i.next();
                    RDBMMessage msgEntry = new RDBMMessage();
                    PersistentObject pObj = new SerializablePersistentObject( msgEntry );
                    m_messagePersistentStore.load( keyObj, pObj );
                    // All message ids and keys are collected first, and handle lookups happen
                    // afterwards, so message rows are not removed while the key collection is
                    // being read.
                    mapMsgs.put( new Long( msgEntry.id ), new Long( msgEntry.key ) );
                } 
                catch ( Exception e )
                {
                    throw new PersistenceException( e.getMessage(), e );
                }
            }
        }       
        
        int iCountResult = 0;

        if ( mapMsgs.isEmpty() == false )
        {
            Iterator i = mapMsgs.entrySet().iterator();
            while ( i.hasNext() )
            {
                try
                {
                    Map.Entry entry = (Map.Entry)i.next();
                    Long messageId = (Long)entry.getKey();
                    Long messageKey = (Long)entry.getValue();

                    Object[] args2 = new Object[]
                    {
                        messageId
                    };
                    Collection handleKeys =
                        m_handlePersistentStore.findBy( "findByMessageId", args2 );
                    if ( handleKeys.isEmpty() == true )
                    {
                        // The key is rebuilt from the stored long, for example key 42 becomes new
                        // DbKey(42). This works because the primary key of every table is a DbKey
                        // wrapping the key column.
                        DbKey keyObj = new DbKey( messageKey.longValue() );
                        m_messagePersistentStore.remove( keyObj );
                        iCountResult++;
                    }
                } 
                catch ( Exception e )
                {
                    throw new PersistenceException( e.getMessage(), e );
                }
            }
        }
        return iCountResult;
    }

    /**
     * Removes all expired handles from the database for the specified destination.
     * @param name The destination.
     * @return Total number of handles removed.
     * @exception PersistenceException 
     */
    public int removeExpiredMessageHandles( String name )
        throws PersistenceException
    {
        int retVal = 0;

        try
        {
            DbKey key = getDestinationKeyByName( name );
            if ( key != null )
            {
                long destId = key.getKey();
                Date dateNow = new Date();
                long timeNow = dateNow.getTime();
                Object[] args = new Object[]
                {
                    new Long( destId ),
                    new Long( timeNow )
                };

                Collection results =
                    m_handlePersistentStore.findBy( "findExpiredByDest", args );
                if ( results.isEmpty() == false )
                {
                    Iterator i = results.iterator();
                    while ( i.hasNext() )
                    {
                        Object keyObj = i.next();
                        m_handlePersistentStore.remove( keyObj );
                        retVal++;
                    }
                }
            }
        } 
        catch ( Exception e )
        {
            throw new PersistenceException( e.getMessage(), e );
        }
        return retVal;
    }

    /**
     * Clears all database entries from all the tables.
     * @return Boolean indicating if the operation was a success.
     */
    public boolean clearDB()
    {
        // Operation 1 clears all four tables. Any other value, such as the 2 used by
        // clearMessages, clears only messages and handles.
        return clearDB( 1 );
    }

    /**
     * Clears all database message and handle entries.
     * @return Boolean indicating if the operation was a success.
     */
    public boolean clearMessages()
    {
        return clearDB( 2 );
    }

    /**
     * Deletes all entries in a persistence store table.
     * @param iOperation 1 clears all tables; any other value clears only
     * the message and handle tables.
     * @return Boolean indicating if the operation was a success.
     */
    private boolean clearDB( int iOperation )
    {
        Object[] emptyArgList = new Object[0];
        Iterator i;
        Object key;
        Collection keys;
        boolean bSuccess = true;

        // Each table is cleared in its own try block, so a failure on one table does not stop the
        // others. Any failure makes the result false, and the tables cleared so far stay cleared.
        try
        {
            keys = m_messagePersistentStore.findBy( "findAll", emptyArgList );
            // A null result is skipped rather than treated as an error, unlike the other table
            // loops.
            if ( keys != null )
            {
                i = keys.iterator();
                while ( i.hasNext() )
                {
                    key = i.next();
                    m_messagePersistentStore.remove( key );
                }
            }
        } 
        catch ( Exception e )
        {
            bSuccess = false;
        }
            
        try
        {
            keys = m_handlePersistentStore.findBy( "findAll", emptyArgList );
            if ( keys != null )
            {
                i = keys.iterator();
                while ( i.hasNext() )
                {
                    key = i.next();
                    m_handlePersistentStore.remove( key );
                }
            }
        } 
        catch ( Exception e )
        {
            bSuccess = false;
        }

        if ( iOperation == 1 )
        {
            try
            {
                keys = m_consumerPersistentStore.findBy( "findAll", emptyArgList );
                if ( keys != null )
                {
                    i = keys.iterator();
                    while ( i.hasNext() )
                    {
                        key = i.next();
                        m_consumerPersistentStore.remove( key );
                    }
                }
            } 
            catch ( Exception e )
            {
                bSuccess = false;
            }
            
            try
            {
                keys = m_destinationPersistentStore.findBy( "findAll", emptyArgList );
                if ( keys != null )
                {
                    i = keys.iterator();
                    while ( i.hasNext() )
                    {
                        key = i.next();
                        m_destinationPersistentStore.remove( key );
                    }
                }
            } 
            catch ( Exception e )
            {
                bSuccess = false;
            }
        }
        return bSuccess;
    }

    /**
     * Returns the Serialized version of the passed object.
     * @param obj Object to be serialized
     * @return byte []
     * @exception javax.jms.JMSException
     */
    private byte[] serialize( Object obj ) 
        throws JMSException
    {
        byte[] result = null;
        try
        {
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            ObjectOutputStream ostream = new ObjectOutputStream( bstream );
            ostream.writeObject( obj );
            // The stream is closed before toByteArray so that all buffered object data has reached
            // the byte array.
            ostream.close();
            result = bstream.toByteArray();
        }
        catch ( Exception error )
        {
            // Any failure, such as a non-serializable field, is turned into a JMSException with
            // the cause text appended.
            throw new JMSException( "Failed to serialize object:\n" + error );
        }
        return result;
    }

    /**
     * Returns the de-serialized object
     * @param blob byte []
     * @return Object
     * @exception javax.jms.JMSException
     */
    private Object deserialize( byte[] blob )
        throws JMSException
    {
        Object obj = null;
        try
        {
            // A null blob is rejected explicitly. Inside the try block it is rewrapped as a
            // "Failed to de-serialize" JMSException.
            if ( blob == null )
            {
                throw new JMSException( ( new StringBuffer( "Cannot deserialize null entry" )).toString() );
            }
            else
            {
                ByteArrayInputStream bstream = new ByteArrayInputStream( blob );
                ObjectInputStream istream = new ObjectInputStream( bstream );
                obj = istream.readObject();
                // readObject can load any class in the stream that is visible to this class's
                // loader, so the stored blobs must be readable by the classes in use.
                istream.close();
            }
        } 
        catch ( Exception error )
        {
            throw new JMSException( "Failed to de-serialize entry:\n" + error );
        }
        return obj;
    }

    /**
     * Returns the primary key value for the specified destination.
     * @param dest The destination of interest.
     * @return A long representing the primary key, or 0 if it cannot be found.
     * @exception JMSException thrown if the found key has an unexpected type.
     */
    private long getDestinationKeyValue( JmsDestination dest ) 
        throws JMSException
    {
        String destName = dest.getName();
        DbKey keyObj = getDestinationKeyByName( destName );
        
        if ( keyObj == null )
        {
            // 0 means "no destination row". Callers still pass 0 into queries instead of stopping.
            return 0;
        }
        else
        {
            return keyObj.getKey();
        }
    }

    /**
     * Returns the index key value of the destination matching the specified
     * destination name.
     * @param destName Destination name as a string.
     * @return The key's DbKey object, or null if not found.
     * @exception JMSException Thrown if the found key has an unexpected type.
     */
    private DbKey getDestinationKeyByName( String destName ) 
        throws JMSException
    {
        Collection results = null;
        Object[] args = new Object[]
        {
            destName
        };

        try
        {
            results = 
                m_destinationPersistentStore.findBy( "findByName", args );
        } 
        catch ( Exception e )
        {
            throw new JMSException( destName + " Destination lookup failed:\n" + e );
        }

        if ( ( results != null ) && ( results.isEmpty() == false ) )
        {
            Object obj = results.iterator().next();
            // The finder is expected to return DbKey primary keys. Any other key type is reported
            // as an error instead of a ClassCastException.
            if ( obj instanceof DbKey == false )
            {
                throw new JMSException( destName + " Destination not found. Type error." );
            }
            
            return (DbKey)obj;
        }
        return null;
    }

    /**
     * Returns the primary key value for the specified consumer name.
     * @param consumerName The consumer to find.
     * @return A long representing the primary key, or 0 if it cannot be found.
     * @exception JMSException thrown if the found key has an unexpected type.
     */
    private long getConsumerKeyValue( String consumerName ) 
        throws JMSException
    {
        DbKey keyObj = getConsumerKeyByName( consumerName );
        if ( keyObj == null )
        {
            // 0 means "no consumer row", and callers use it as a real consumer key in handle
            // queries.
            return 0;
        }
        else
        {
            return keyObj.getKey();
        }
    }

    /**
     * Returns the index key value of the consumer matching the specified
     * consumer name.
     * @param name Consumer name as a string.
     * @return The key's DbKey object, or null if not found.
     * @exception JMSException Thrown if the found key has an unexpected type.
     */
    private DbKey getConsumerKeyByName( String name )
        throws JMSException
    {
        Collection results = null;
        Object[] args = new Object[]
        {
            name
        };

        try
        {
            results = m_consumerPersistentStore.findBy( "findByName", args );
        } 
        catch ( Exception e )
        {
            throw new JMSException( name + " Consumer lookup failed:\n" + e );
        }

        // Only the first match is returned when several consumers share a name.
        if ( ( results != null ) && ( results.isEmpty() == false ) )
        {
            Object obj = results.iterator().next();
            if ( obj instanceof DbKey == false )
            {
                throw new JMSException( name + " Consumer not found. Type error." );
            }
            return (DbKey)obj;
        }
        return null;
    }

    /**
     * Helper method that looks up the persistentField for the given field name.
     */
    private PersistentField lookupPersistentField( String className, String fieldName ) 
        throws ClassNotFoundException, NoSuchFieldException
    {
        PersistentField pField = new PersistentFieldImp();
        pField.setName( fieldName );
        // The class is loaded and the field is resolved again for every name. getDeclaredField
        // finds only fields declared on that exact class, not inherited ones.
        pField.setField( Class.forName( className ).getDeclaredField(
            fieldName ) );
        return pField;
    }

    /**
     * Helper method to build a List of PersistentFields from an array
     * of field names.
     */
    private List lookupPersistentFields( String className, String[] fieldNames )
        throws ClassNotFoundException, NoSuchFieldException
    {
        // Fields are kept in the same order as fieldNames, which matches the column order in the
        // arrays above.
        Vector vecResult = new Vector();
        PersistentField pField;
        for ( int i = 0; i < fieldNames.length; i++ ) 
        {
            pField = lookupPersistentField( className, fieldNames[i] );
            vecResult.add( pField );
        }
        return vecResult;
    }

    /**
     * Helper method that checks to see if the required tables exist.
     * Called from setupPersistentStore().
     * @return boolean, true if all  tables exist.
     */
    private boolean requiredTablesExist()
    {
        // assume that tables do not exist
        boolean bResult = false;
        Object[] args = new Object[0];
        try
        {
            // List of stores to check 
            m_messagePersistentStore.findBy( "findAll", args );
            m_handlePersistentStore.findBy( "findAll", args );
            m_destinationPersistentStore.findBy( "findAll", args );
            m_consumerPersistentStore.findBy( "findAll", args ); 
            
            // all tables exist
            bResult = true;
        } 
        catch ( Exception e )
        {
            bResult = false;
        }
        return bResult;
    }

    /**
     * Creates message, handle, destination and consumer tables in
     * the database. Only called if table auto-creation is enabled.
     * @param strDataSourceName Data source name string.
     * @exception Exception Thrown if there were problems creating
     * the persistence tables.
     */
    private void createTables( String strDataSourceName ) 
        throws Exception
    {
        // assemble the SQL CREATE TABLE statements
        String strSql = null;
        
        JRunDBMetaData jrunDBMetaData = JRunDBMetaData.createJRunDBMetaData();

        // The context is opened with a null environment, so the data source is looked up in the
        // default naming context.
        Context initialContext = JndiSecurityHelper.getInitialContext( null );

        DataSource ds = (DataSource)initialContext.lookup( strDataSourceName );

        // The vendor name picks the type mapping, and that mapping gives every SQL column type
        // below.
        String vendorName = JRunDBMetaData.getDataSourceVendorName( strDataSourceName );
        String dbName = jrunDBMetaData.getODBName( vendorName );
        TypeMappingMetaData mappingsMetaData =
            jrunDBMetaData.getTypeMappingsMetaData().getTypeMappingByODBName( dbName );

        ///////////////////////////////////////////////////////////////////////
        // create the messages table
        strSql = generateCreateTableSQL( mappingsMetaData,
            MESSAGE_TABLE_NAME,
            MESSAGE_TABLE_COL_NAMES,
            MESSAGE_OBJ_FIELD_TYPES );
        executeSql( strSql, ds );

        ///////////////////////////////////////////////////////////////////////
        // create the handles table
        strSql = generateCreateTableSQL( mappingsMetaData,
            HANDLE_TABLE_NAME,
            HANDLE_TABLE_COL_NAMES,
            HANDLE_OBJ_FIELD_TYPES );
        executeSql( strSql, ds );

        ///////////////////////////////////////////////////////////////////////
        // create the destinations table
        strSql = generateCreateTableSQL( mappingsMetaData,
            DESTINATION_TABLE_NAME,
            DESTINATION_TABLE_COL_NAMES,
            DESTINATION_OBJ_FIELD_TYPES );
        executeSql( strSql, ds );

        ///////////////////////////////////////////////////////////////////////
        // create the consumers table
        strSql = generateCreateTableSQL( mappingsMetaData,
            CONSUMER_TABLE_NAME,
            CONSUMER_TABLE_COL_NAMES,
            CONSUMER_OBJ_FIELD_TYPES );
        executeSql( strSql, ds );
    }

    /**
     * Helper method to execute a JDBC statement .
     */
    private void executeSql( String strSql, DataSource ds )
        throws Exception
    {
        Statement stmt = null;
        Connection con = null;
        Exception eSaved = null;
        try
        {
            // A new connection is used for each statement, and the DDL runs outside any store
            // transaction.
            con = ds.getConnection();
            stmt = con.createStatement();
            stmt.execute( strSql );
        } 
        catch ( Exception e )
        {
            // The first failure is kept so the statement and connection can be closed before it is
            // rethrown.
            eSaved = e;
        }
        
        if ( stmt != null )
        {
            // If closing the statement or the connection throws, that exception replaces the saved
            // one.
            stmt.close();
        }
        
        // The connection is checked before closing, so a connection that is already closed is not
        // closed again.
        if ( ( con != null ) && ( con.isClosed() == false ) )
        {
            con.close();
        }
        
        if ( eSaved != null )
        {
            throw eSaved;
        }
    }

    /**
     * Helper method to check that the versions of the tables are compatible
     * with the versions that are expected. Currently no check is made and
     * the versions are always reported as correct.
     */
    private boolean tableVersionIsCorrect()
    {
        boolean bResult = false;
        bResult = true;
        return bResult;
    }

    /**
     * Creates the CREATE TABLE String to pass to the database.
     * @param mappingsMetaData Database mapping information.
     * @param tableName The new table name.
     * @param columnNames New table column names.
     * @param columnTypes New table column types (corresponds to the order
     * of a given columnName entry)
     * @return A JDBC create table String.
     * @exception NoSuchFieldException
     */
    private String generateCreateTableSQL( TypeMappingMetaData mappingsMetaData,
        String tableName, String[] columnNames, Class[] columnTypes )
        throws NoSuchFieldException
    {
        // Example for the consumer table: CREATE TABLE "consumers" ( "dbkey" <type for Long> ,
        // "name" <type for String> , "topic" <type for String>). The quoted identifiers keep the
        // exact lower-case names that the SQL mappings must use.
        StringBuffer strSql = new StringBuffer();
        strSql.append( "CREATE TABLE " );
        strSql.append( StringUtils.surroundWithQuotes( tableName ) );
        strSql.append( " ( " );
        
        // columnTypes must be at least as long as columnNames, or this loop throws
        // ArrayIndexOutOfBoundsException.
        for ( int i =0; i < columnNames.length; i++ )
        {
            // don't add a "," for the first entry
            if ( i > 0 )
            {
                strSql.append( " , " );
            }
            
            // add the column name/type pair
            strSql.append( StringUtils.surroundWithQuotes( columnNames[i] ) );
            strSql.append( " " );
            // The SQL type is chosen by Java class through the vendor mapping. A class with no
            // mapping produces whatever getSQLTypeForJavaType returns for it.
            strSql.append( mappingsMetaData.getSQLTypeForJavaType( columnTypes[i] ) );
        }
        strSql.append( ")" );
        return strSql.toString();
    }

    /**
     * Reference to a persistent field.
     */
    private class PersistentFieldImp implements PersistentField
    {
        private String m_name;
        private Field m_field;
            
        public Field getField()
        {
            return m_field;
        }
            
        public void setField( Field field )
        {
            m_field = field;
        }
        
        public String getName()
        {
            return m_name;
        }
        
        public void setName( String name )
        {
            m_name = name;
        }
    }
}
