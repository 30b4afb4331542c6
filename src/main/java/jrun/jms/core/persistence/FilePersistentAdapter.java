package jrun.jms.core.persistence;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import jrun.jms.core.JRunJMSCoreConstants;
import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.config.AdapterConfigMetaData;
import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.messagemgr.PersistentMessageHandle;

import solberel.kernel.ServiceAdapter;
import solberel.persistence.AbstractFilePersistenceStore;
import solberel.persistence.PersistenceStoreFactory;
import solberel.persistence.PersistentObject;
import solberel.persistence.SerializablePersistentObject;
import solberel.util.RB;

/**
 * This class handles persistent storage of JRun JMS messages in a file database
 *
 */
public class FilePersistentAdapter extends AbstractPersistentAdapter implements JRunJMSCoreConstants {
	/**
	 * This field is static, so all adapters share one finder map.
	 */
	static private Map keySelectors;
	//remember these for getting back the adapter
	private PersistenceManagerMetaData m_metadata;
	//parent of this adapter
	private ServiceAdapter m_parentService;

    static {
		// These keys are the names passed to findBy throughout this class and must match them
		// exactly, e.g. "findMessagedById" and "findConsumerByTopic". The classes load through the
		// thread context class loader at class init. Any failure is swallowed before putAll runs,
		// so then no finder is registered and keySelectors stays null.
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Map map = new HashMap();
			map.put("findAllConsumers",cl.loadClass("jrun.jms.core.persistence.FindAllConsumers"));
			map.put("findAllDestinations",cl.loadClass("jrun.jms.core.persistence.FindAllDestinations"));
			map.put("findAllHandleIds",cl.loadClass("jrun.jms.core.persistence.FindAllHandleIds"));
			map.put("findConsumerByName",cl.loadClass("jrun.jms.core.persistence.FindConsumerByName"));
			map.put("findConsumerByTopic",cl.loadClass("jrun.jms.core.persistence.FindConsumersByTopic"));
			map.put("findDestinationByName",cl.loadClass("jrun.jms.core.persistence.FindDestinationByName"));
			map.put("findExpiredMessages",cl.loadClass("jrun.jms.core.persistence.FindExpiredMessages"));
			map.put("findHandleById",cl.loadClass("jrun.jms.core.persistence.FindHandleById"));
			map.put("findHandlesByDestinationAndConsumer",cl.loadClass("jrun.jms.core.persistence.FindHandlesByDestinationAndConsumer"));
			map.put("findHandleByConsumerDestAndId",cl.loadClass("jrun.jms.core.persistence.FindHandleByConsumerDestAndId"));
			map.put("findHandlesByQueue",cl.loadClass("jrun.jms.core.persistence.FindHandlesByQueue"));
			map.put("findMessagedById",cl.loadClass("jrun.jms.core.persistence.FindMessageById"));
			map.put("findSuccessiveMessages",cl.loadClass("jrun.jms.core.persistence.FindSuccessiveMessages"));
			map.put("findUnexpiredMessagesByDestination",cl.loadClass("jrun.jms.core.persistence.FindUnexpiredMessagesByDestination"));
			map.put("findUnprocessedMessages",cl.loadClass("jrun.jms.core.persistence.FindUnprocessedMessages"));
			map.put("findUnreferencedMessages",cl.loadClass("jrun.jms.core.persistence.FindUnreferencedMessages"));
			map.put("findExpiredHandlesByDest",cl.loadClass("jrun.jms.core.persistence.FindExpiredHandlesByDest"));
			AbstractFilePersistenceStore.keySelectors.putAll(map);
			// keySelectors refers to the same map as AbstractFilePersistenceStore.keySelectors, so
			// changes made through either name are seen through both.
			keySelectors = AbstractFilePersistenceStore.keySelectors;
		} catch (Exception e) {}
	}
	
	/**
	 * Standard constructor for creating the adapter
	 */
	public FilePersistentAdapter(ServiceAdapter parentService) {
		// The parent service is passed to every store the factory creates.
		m_parentService = parentService;
	}

	/**
	 * Standard method for setting up the adapter
	 * 
	 */
	public void setupPersistentStore(PersistenceManagerMetaData metadata) throws FailedToCreateStoreException {
		m_metadata = metadata;
		try {
			setupPersistentStore(1);
		} catch (FailedToCreateStoreException ftcse) {
			// Metadata is kept only after all stores opened; a failed setup clears it again.
			m_metadata = null;
			throw ftcse;
		}
	}
	
	/**
	 * Internal method for setting up the adapter that allows this code
	 * to be invoked under different circumstances in different code paths
	 * 
	 * @param  int iOperation    1 to set up all stores, 2 to set up only the message and handle stores
	 */
	private void setupPersistentStore(int iOperation) throws FailedToCreateStoreException {
		// m_metadata must already be set by the public setupPersistentStore, including when
		// clearDB reruns setup.
		AdapterConfigMetaData adapterConfigMetaData = m_metadata.getPersistenceAdapterMetaData().getAdapterConfigMetaData();
		// check if JRun user has specified parent directory for message db files
		String strDirPath = adapterConfigMetaData.getDirPath();
		String strDirName = adapterConfigMetaData.getDirName();
		// With caching on, every store gets cache level 50, otherwise 0.
		int iCacheLevel = (adapterConfigMetaData.getCacheIsOn()) ? 50 : 0;
		boolean bTransactIsOn = adapterConfigMetaData.getTransactIsOn();
		
		File fileObj = null;
		String strMsg;

		// A null or empty dir path selects <server root>/SERVER-INF/jms/db, which is created
		// together with any missing parents.
		if ( (strDirPath == null) || (strDirPath.length() == 0) ) {
			// this is the default case
			fileObj = new File(m_metadata.getServerRootDirPath());
			fileObj = new File(fileObj, "SERVER-INF");
			fileObj = new File(fileObj, "jms");
			fileObj = new File(fileObj, "db");

			if ( !fileObj.exists() ) {
				// create this directory
				try { 
					fileObj.mkdirs();
				}
				catch (Exception e) {
					strMsg = RB.getString(this, "FileAdapter.noDefaultBaseDir", fileObj.getAbsolutePath());
					throw new FailedToCreateStoreException(strMsg);
				}
			}
		}
		else { // User is sepcifying their own file directory
			// A user-given base directory must already exist; unlike the default one it is never
			// created here.
			fileObj = new File(strDirPath);

			if (!fileObj.exists() ) {
				strMsg = RB.getString(this, "FileAdapter.noUserSpecifiedBaseDir", strDirPath);
				throw new FailedToCreateStoreException(strMsg);
			}
		}
		
		// check if disk db root directory for this server instance exists
		fileObj = new File(fileObj, strDirName);

		// The per-server directory strDirName sits under either base, e.g. <server
		// root>/SERVER-INF/jms/db/<dirName>. mkdir creates one level only, so the base directory
		// has to exist.
		if (!fileObj.exists() ) {
			// need to create this directory
			try { 
				fileObj.mkdir();
			}
			catch(Exception e) {
				strMsg = RB.getString(this, "FileAdapter.createDirFailed", fileObj.getAbsolutePath() );
				throw new FailedToCreateStoreException(strMsg);
			}
		}
		
		String strCompleteDirPath = fileObj.getAbsolutePath();

		// init and open all the diskdb files
		try {
			// All store files live in one directory: message.dat, handle.dat, consumer.dat and
			// destination.dat. Operation 2 reopens only the message and handle files, and the
			// consumer and destination stores keep their current references. Stores are assigned
			// one by one, so a failure partway leaves the earlier ones already replaced. Only the
			// directory path goes into the error, and the cause is dropped.
			m_messagePersistentStore = PersistenceStoreFactory.createFilePersistenceStore(strCompleteDirPath, "message.dat", bTransactIsOn, iCacheLevel, m_parentService);
			m_handlePersistentStore  = PersistenceStoreFactory.createFilePersistenceStore(strCompleteDirPath, "handle.dat", bTransactIsOn, iCacheLevel, m_parentService);
			if (iOperation == 1) {
				m_consumerPersistentStore = PersistenceStoreFactory.createFilePersistenceStore(strCompleteDirPath, "consumer.dat", bTransactIsOn, iCacheLevel, m_parentService);
				m_destinationPersistentStore = PersistenceStoreFactory.createFilePersistenceStore(strCompleteDirPath, "destination.dat", bTransactIsOn, iCacheLevel, m_parentService);
			}	
		}
		catch (Exception e) {
			strMsg = RB.getString(this, "FileAdapter.initFailed", strCompleteDirPath);
			throw new FailedToCreateStoreException(strMsg);
		}
	}
	
	/**
	 * Releases the references to the persistent stores.
	 */
	public void closePersistentStore() {
		// Only references are dropped, and no close call is made on the stores. clearDB skips null
		// stores, but its setup step opens them again.
		m_messagePersistentStore = null;
		m_consumerPersistentStore = null;
		m_destinationPersistentStore = null;
		m_handlePersistentStore = null;
	}
	
	/**
	 * Adds the specified message to the database.
	 *
	 * @param  message    the message data to add
	 * @return returns    whether the message was successfully added or not
	 * @exception  PersistenceException    if error occurs
	 */
	public boolean addMessage(MessageImpl message) throws PersistenceException {
		boolean bResult = false;

		//create a SerializablePersistentObject with the message payload
		PersistentObject po = new SerializablePersistentObject(message);
		
		//get a key for this object
		Object key = m_idGenerator.createKey();		

		//call the create method of the persistent store
		try {
			// The store key comes from m_idGenerator and has no relation to the JMSMessageID. That
			// is why the update, remove and get methods find messages through the findMessagedById
			// finder rather than by key.
			m_messagePersistentStore.create(key, po);
			// The create methods return true or throw; they never return false.
			bResult = true;
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		
		return bResult;
	}
	
	/**
	 * Updates the specified message in the database.
	 *
	 * @param  newMessage    the message data to update
	 * @return returns    whether the message was successfully updated or not 
	 * @exception  PersistenceException    if error occurs
	 */
	public boolean updateMessage(MessageImpl newMessage) throws PersistenceException {
		boolean bResult = false;
		
        //Retrieve the message with the same id and change the 
        //processed status
        try
        {
			String id   = newMessage.getJMSMessageID();
			Object[] args = { m_messagePersistentStore, id };
			// findMessagedById results are KeyValPair entries, and only the first match is used.
			// The results of findExpiredMessages, findUnreferencedMessages,
			// findExpiredHandlesByDest, findConsumerByName and findDestinationByName are used as
			// bare store keys, so the element shape depends on the finder name.
			Collection results = m_messagePersistentStore.findBy("findMessagedById",args);
	
			// Only the processed flag is carried over from newMessage, and the stored copy keeps
			// all its other fields. Returns false when no message has this id.
			if (!results.isEmpty()) {
				//get the KeyValPair
				KeyValPair entry = (KeyValPair)results.iterator().next();
				//get the persistent message object
				MessageImpl oldMessage = (MessageImpl)entry.getValue();
				//set the processed status
				oldMessage.setProcessed(newMessage.getProcessed());
				//create a serializable persistent object with the updated message
				PersistentObject po = new SerializablePersistentObject(oldMessage);
				//store the object
				m_messagePersistentStore.store(entry.getKey(), po);
				bResult = true;
			}
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		return bResult;
	}

	/**
	 * Removes the specified message from the database (based on the message id or JMSMessageID)
	 *
	 * @param  id    the JMSMessageID (not the name of the consumer)
	 * @return returns    whether the message was successfully removed or not
	 * @exception  PersistenceException    if error occurs
	 */
	public boolean removeMessage(String id) throws PersistenceException {
		boolean bResult = false;
		
        //remove a message with the same id
        try
        {
			Object[] args = { m_messagePersistentStore, id };
			Collection results = m_messagePersistentStore.findBy("findMessagedById",args);
	
			if (!results.isEmpty()) {
				//get the KeyValPair
				KeyValPair entry = (KeyValPair)results.iterator().next();
				//remove the key
				m_messagePersistentStore.remove(entry.getKey());
				bResult = true;
			}
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		return bResult;
	}

	/**
	 * Removes expired messages from the database.
	 *
	 * @return the number of expired messages found and deleted
	 * @exception  PersistenceException    if error occurs
	 */
	public int removeExpiredMessages() throws PersistenceException {
		int iResult = 0;
		
        //Search for messages whose expiry time has expired and remove them
        Object[] args = { m_messagePersistentStore };
        Collection results = null;
		// A failed expiry search is swallowed and counts as nothing expired, returning 0. A failed
		// remove aborts with an exception, leaving earlier removals in place and their count
		// unreported.
		try {
			results = m_messagePersistentStore.findBy("findExpiredMessages",args);
		} catch (Exception e2) {/* gulp */}
		if (results != null && !results.isEmpty()) {
			Iterator i = results.iterator();
			while (i.hasNext()) {
				Object key = i.next();
				try {
					m_messagePersistentStore.remove(key);
					iResult++;
				} catch (Exception e) {
					throw new PersistenceException(e.getMessage(), e);
				}
			}
		}
	
		return iResult;
	}
	
	/**
	 * Returns a Vector of messages whose time-to-live has not expired for the
	 * specified destination
	 * 
	 * @param destination	the destination for which to return messages
	 * @return Vector	    containing the unexpired messages
	 * @exception  PersistenceException    if error occurs
	 */
	public Vector getNonExpiredMessages(JmsDestination destination) throws PersistenceException {
        Object[] args = { m_messagePersistentStore, destination };
        Collection results = null;
        try {
			results = m_messagePersistentStore.findBy("findUnexpiredMessagesByDestination",args);
        }
        catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
        }
		return new Vector(results);
	}
		
	/**
	 * Returns the message with the specified id (or JMSMessageID) 
	 * 
	 * @param id	the id of the message to return
	 * @return MessageImpl	the message object (or null if not found)
	 * @exception  PersistenceException    if error occurs
	 */
	public MessageImpl getMessage(String id) throws PersistenceException {
		MessageImpl messageResult = null;
		
        try
        {
			Object[] args = { m_messagePersistentStore, id };
			Collection results = m_messagePersistentStore.findBy("findMessagedById",args);
	
			if (!results.isEmpty()) {
				//get the KeyValPair
				KeyValPair entry = (KeyValPair)results.iterator().next();
				//get the persistent message object
				messageResult = (MessageImpl)entry.getValue();
			}
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	
		return messageResult;
	}
	
	/**
	 * Returns a Vector of new messages for the specified PersistentMessageHandle, which
	 * contains a JmsDestination object and the name of the consumer 
	 * 
	 * @param handle	the handle which contains criteria for what messages to retrieve
	 * @return Vector   a list of new messages
	 * @exception  PersistenceException    if error occurs
	 */
	public Vector getMessages(PersistentMessageHandle handle) throws PersistenceException  {

		Vector vecResults = new Vector();
		
		boolean bDestinationIsValid = false;

		JmsDestination dest = handle.getDestination();
		if (dest != null) {
			// A null or unknown destination returns an empty Vector without touching the message
			// store. checkDestination can itself throw PersistenceException.
			bDestinationIsValid = checkDestination(dest.getName());
		}

		if (bDestinationIsValid) {
			//get successive messages starting from the given handle
			Object[] args = { m_messagePersistentStore, handle, new Integer(20)};
			Collection results = null;
			try {
				results = m_messagePersistentStore.findBy("findSuccessiveMessages",args);
			} 
			catch (Exception e) {
				throw new PersistenceException(e.getMessage(), e);
			}

			if (!results.isEmpty()) {
				// insert results into Vector
				vecResults = new Vector(results);
			}
		}
		
		return vecResults;
	}
	
	/**
	 * Returns a Vector of the entire backlog of new messages to be sent.
	 * 
	 * @return Vector   a list of all new (unprocessed) messages
	 * @exception  PersistenceException    if error occurs
	 */
	public Vector getUnprocessedMessages() throws PersistenceException  {
		Object[] args = { m_messagePersistentStore };
		Collection results = null;
		try {
			results = m_messagePersistentStore.findBy("findUnprocessedMessages",args);
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		return new Vector(results);
	}

	
	/* *****************************************************************************
	* Message Handle methods.
	*******************************************************************************/
	
	/**
	 * Adds a message handle to the database.
	 *
	 * @param  handle    the data of the message handle to add
	 * @return returns    whether the handle was successfully added or not
	 * @exception  PersistenceException    if error occurs
	 */
	public boolean addMessageHandle(PersistentMessageHandle handle) throws PersistenceException {
		boolean bResult = false;
		
		//create a SerializablePersistentObject with the handle payload
		PersistentObject po = new SerializablePersistentObject(handle);
		
		//get a key for this object
		Object key = m_idGenerator.createKey();		

		//call the create method of the persistent store
		try {
			m_handlePersistentStore.create(key, po);
			bResult = true;
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		
		return bResult;
	}

	/**
	 * Updates the specified message handle in the database.
	 *
	 * @param  newHandle    the data of the message handle to update
	 * @return returns    whether the handle was successfully updated or not
	 * @exception  PersistenceException    if error occurs
	 */
	public boolean updateMessageHandle(PersistentMessageHandle newHandle) throws PersistenceException {
		boolean bResult = false;

        //Retrieve the handle with the same consumer, dest, id and change the 
        //delivered status
        try
        {
        	// These getters run inside the try, so a null destination or message id surfaces as a
        	// PersistenceException.
        	String consumer = newHandle.getConsumerName();
        	String dest     = newHandle.getDestination().getName();
      	    String id       = newHandle.getMessageId().getIdAsString();
			Object[] args = { m_handlePersistentStore, consumer, dest, id };
			Collection results = m_handlePersistentStore.findBy("findHandleByConsumerDestAndId",args);
	
			// Only the delivered flag is copied from newHandle onto the stored handle. Returns
			// false if no handle matches consumer, destination and id.
			if (!results.isEmpty()) {
				//get the KeyValPair
				KeyValPair entry = (KeyValPair)results.iterator().next();
				//get the persistent handle object
				PersistentMessageHandle oldHandle = (PersistentMessageHandle)entry.getValue();
				//set the delivered status
				oldHandle.setDelivered(newHandle.getDelivered());
				//create a serializable persistent object with the updated handle
				PersistentObject po = new SerializablePersistentObject(oldHandle);
				//store the object
				m_handlePersistentStore.store(entry.getKey(), po);
				bResult = true;
			}
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		return bResult;
	}

	/**
	 * Removes a message handle from the database.
	 *
	 * @param  handle    the data of the message handle to remove
	 * @return returns    whether the handle was successfully removed or not
	 * @exception  PersistenceException    if error occurs
	 */
	public boolean removeMessageHandle(PersistentMessageHandle handle) throws PersistenceException {
		boolean bFoundEntriesToRemove = false;
		boolean bResult = false;

        //Retrieve the handle with the same consumer, dest, id and remove it
        try
        {
        	String consumer = handle.getConsumerName();
        	String dest     = handle.getDestination().getName();
      	    String id       = handle.getMessageId().getIdAsString();
			Object[] args = { m_handlePersistentStore, consumer, dest, id };
			Collection results = m_handlePersistentStore.findBy("findHandleByConsumerDestAndId",args);
	
			// The handle is removed before the topic branch asks findHandleById for remaining
			// handles, so the handle just deleted is not counted. Reversing the order would make
			// the last handle still show up and keep the topic message in place.
			if (!results.isEmpty()) {
				bFoundEntriesToRemove = true;
				//get the KeyValPair
				KeyValPair entry = (KeyValPair)results.iterator().next();
				//remove the key
				m_handlePersistentStore.remove(entry.getKey());
				
				// Was this Handle associated with a Queue or a Topic?
				if (handle.getDestination() instanceof JmsQueue) {
					// Message removal is as simple as getting rid of the handle.
					bResult = removeMessage(id);
				}
				else {
					// Remove the message from the message DB if no handles remain
					// that are associated with it.
					Object[] args2 = { m_handlePersistentStore, id };
					// For a topic the message record is deleted only when no handle with this id
					// remains for any consumer; the queue branch deletes it straight away.
					Collection handleKeys = m_handlePersistentStore.findBy("findHandleById",args2);
					if (handleKeys.isEmpty()) {
						bResult = removeMessage(id);
					}
				}
			}
			
			// bResult could have been set to false when the message was not
			// removed -- override its value if anything was done
			if (bFoundEntriesToRemove) {
				// Once a matching handle was removed the result is true, even if the queue message
				// was already gone or other topic handles still keep the message. False means no
				// handle matched consumer, destination and id.
				bResult = true;
			}
			
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		return bResult;	}
	
	/**
	 * Returns a Vector of Messagehandles for a particular consumer - is only used to
	 * get handles if this a durable topic consumer
	 * 
	 * @param destination	the destination for which to return messages
	 * @param name 			the name of the consumer
	 * @return Vector		containing a list of handles
	 * @exception  PersistenceException    if error occurs
	 */
	public Vector getMessageHandles(JmsDestination destination, String name) throws PersistenceException {
		
		Vector vecResults = new Vector();
		boolean bDestinationIsValid = false;
		
		if (destination != null) {
			bDestinationIsValid = checkDestination(destination.getName());
		}

		if (bDestinationIsValid) {
			// The lookup uses the destination name, not the object. Each KeyValPair is unwrapped,
			// so the Vector holds handles only.
			Object[] args = { m_handlePersistentStore, destination.getName(), name };
			Collection results = null;
			try {
				results = m_handlePersistentStore.findBy("findHandlesByDestinationAndConsumer", args);
			} 
			catch (Exception e) {
				throw new PersistenceException(e.getMessage(), e);
			}
	
			if (!results.isEmpty()) {
				Iterator i = results.iterator();
				while (i.hasNext()) {
					KeyValPair pair = (KeyValPair)i.next();
					vecResults.add(pair.getValue());
				}
			}
		}
		
		return vecResults;
	}

	
	/* *****************************************************************************
	* Durable Consumer methods.
	*******************************************************************************/
	
	/**
	 * Puts the name of a durable consumer in the database
	 * 
	 * @param topic 	the topic for which the consumer is registered
	 * @param name 		the name of the consumer
	 * @return returns    whether the consumer was successfully added or not
	 * @exception  PersistenceException    if error occurs
	 */
	public boolean addDurableConsumer(String topic, String name) throws PersistenceException {
		boolean bResult = false;
		Consumer consumer = new Consumer(name, topic);

		//create a SerializablePersistentObject with the Consumer object payload
		PersistentObject po = new SerializablePersistentObject(consumer);
		
		//get a key for this object
		Object key = m_idGenerator.createKey();		

		//call the create method of the persistent store
		try {
			// There is no duplicate check here either, so several records may share a consumer
			// name; removeDurableConsumer handles one of them per call.
			m_consumerPersistentStore.create(key, po);
			bResult = true;
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		
		return bResult;
	}
	
	/**
	 * Removes a durable consumer's name from the database
	 * 
	 * @param name 	the name of the consumer
	 * @return returns    whether the consumer was successfully removed or not
	 * @exception  PersistenceException    if error occurs
	 */
	public boolean removeDurableConsumer(String name) throws PersistenceException {
		
		boolean bResult = false;

		try {	
			//First, find the consumer record with the corresponding name
			Object[] args = { m_consumerPersistentStore, name };	
			Collection results = m_consumerPersistentStore.findBy("findConsumerByName",args);
			
			if ((results != null) && (!results.isEmpty())) {
				// findConsumerByName yields store keys, so the Consumer is read back with load
				// into an empty holder to get its topic. Only the first consumer with this name is
				// handled.
				Object keyForConsumer = results.iterator().next();
				PersistentObject value = new SerializablePersistentObject((Serializable)null);
				m_consumerPersistentStore.load(keyForConsumer, value);
				Object obj = value.getObject();
				Consumer consumer = (Consumer)obj;
				//Now, delete all the handles for the topic that the consumer is listening
				//to that have the same name as the consumer
				args = new Object[] { m_handlePersistentStore, consumer.getTopicName(), name };	
				// Handles are deleted before the consumer record. If a removal fails, the consumer
				// record is still there, and a retry finds it and its remaining handles again.
				results = m_handlePersistentStore.findBy("findHandlesByDestinationAndConsumer",args);				
				// Now delete these records
				if ((results != null) && (!results.isEmpty())) {
					Iterator i = results.iterator();
					while (i.hasNext()) {
						KeyValPair pair = (KeyValPair)i.next();
						m_handlePersistentStore.remove(pair.getKey());
					}
				}
				//And finally, delete the record of the consumer
				m_consumerPersistentStore.remove(keyForConsumer);
				bResult = true;				
			}
		}
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		
		return bResult;
	}
	
	/**
	 * Checks if a consumer with the name exists in the database
	 * 
	 * @param name		the name of the consumer to look for
	 * @return returns    whether the consumer with that name exists or not
	 * @exception  PersistenceException    if error occurs
	 */
	public boolean durableConsumerExists(String name) throws PersistenceException {
		//check the persistent stores for the consumer list 
		boolean bResult = false;
		
		try {
			Object[] args = { m_consumerPersistentStore, name };
			Collection results = m_consumerPersistentStore.findBy("findConsumerByName",args);
			if (!results.isEmpty()) {
				bResult = true;
			}
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		
		return bResult;
	}
	
	/**
	 * Returns all durable consumers registered for the passed in topic
	 * 
	 * @param topic		the name of the destination for which to search for consumers
	 * @return Enumeration	an enumeration of the consumers found for the topic
	 * @exception  PersistenceException    if error occurs
	 */
	public Enumeration getDurableConsumers(String topic) throws PersistenceException {

		Vector vecResults = new Vector();
		
		try {
			Object[] args = { m_consumerPersistentStore, topic };
			Collection results = m_consumerPersistentStore.findBy("findConsumerByTopic",args);
			if (!results.isEmpty()) {
				vecResults = new Vector(results);
			}
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		return vecResults.elements();
	}

	/**
	 * Returns all durable consumers from the database
	 * 
	 * @return HashMap	mapping the store keys to the consumer entries
	 * @exception  PersistenceException    if error occurs
	 */
	public HashMap getAllDurableConsumers() throws PersistenceException {

		HashMap mapResult = new HashMap();
		
		try {
			Object[] args = { m_consumerPersistentStore };
			Collection results = m_consumerPersistentStore.findBy("findAllConsumers",args);
			if (!results.isEmpty()) {
				Iterator i = results.iterator();
				while (i.hasNext()) {
					KeyValPair entry = (KeyValPair)i.next();
					// The map is keyed by store key, so consumers sharing a name each get their
					// own entry.
					mapResult.put(entry.getKey(), entry.getValue());
				}
			}
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		return mapResult;
	}


	/* *****************************************************************************
	* Destination methods.
	*******************************************************************************/
	
	/**
	 * Adds the specified destination to the database.
	 *
	 * @param  name    the name of the destination to add
	 * @param  queue	whether the destination is a queue or not
	 * @return returns    whether the destination was successfully added or not
	 * @exception  PersistenceException    if error occurs
	 */	
	public boolean addDestination(String name, boolean queue) throws PersistenceException {
		
		boolean bResult = false;
		JmsDestination dest = null;
		
		// Each call stores a new record under a fresh key with no duplicate check.
		// removeDestination deletes one matching record per call, and checkDestination stays true
		// while any such record remains.
		if (queue) {
			dest = new JmsQueue(name);
		}
		else {
			dest = new JmsTopic(name);
		}

		//create a SerializablePersistentObject with the destination payload
		PersistentObject po = new SerializablePersistentObject(dest);
		
		//get a key for this object
		Object key = m_idGenerator.createKey();		

		//call the create method of the persistent store
		try {
			m_destinationPersistentStore.create(key, po);
			bResult = true;
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		
		return bResult;
	}

	/**
	 * Removes the specified destination from the database.
	 *
	 * @param  destination    the destination to remove
	 * @return returns    whether the destination was successfully removed or not
	 * @exception  PersistenceException    if error occurs
	 */
	public boolean removeDestination(String destination) throws PersistenceException {
		boolean bResult = false;
        //remove a destination with the specified name
        try
        {
			Object[] args = { m_destinationPersistentStore, destination };
			Collection results = m_destinationPersistentStore.findBy("findDestinationByName",args);
	
			if (!results.isEmpty()) {
				//get the key
				Object key = results.iterator().next();
				//remove the key
				m_destinationPersistentStore.remove(key);
				bResult = true;
			}
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		return bResult;

	}
	
	/**
	 * Checks if the specified destination exists in the database.
	 *
	 * @param  name    the name of the destination to check for
	 * @return returns    whether the destination exists or not
	 * @exception  PersistenceException    if error occurs
	 */
	public boolean checkDestination(String name) throws PersistenceException {
		boolean bResult = false;
		
        //look up the passed in destination
        try {
			Object[] args = { m_destinationPersistentStore, name };
			Collection results = m_destinationPersistentStore.findBy("findDestinationByName",args);
			
			if (!results.isEmpty()) {
				bResult = true;
			}
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	
		return bResult;
	}
	
	/**
	 * Retrieves an enumeration of all destinations in the database.
	 * 
	 * @return destinations   an Enumeration of JmsDestination objects
	 * @exception  PersistenceException    if error occurs
	 */
	public Enumeration getAllDestinations() throws PersistenceException {
		
		Vector vecResults = new Vector();
		
		try {
			Object[] args = { m_destinationPersistentStore };
			Collection results = m_destinationPersistentStore.findBy("findAllDestinations",args);
			if (!results.isEmpty()) {
				vecResults = new Vector(results);
			}
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		return vecResults.elements();
	}

	/**
	 * Returns the number of messages stored in a queue (number of handles,
	 * to be more precise).
	 * 
	 * @param name  the name of the destination to query
	 * @return int	the number of messages
	 * @exception  PersistenceException    if error occurs
	 */
	public int getQueueMessageCount(String name) throws PersistenceException {
		
		int iResult = 0;
		
		//Search for the handles stored for the queue
		Object[] args = { m_handlePersistentStore, name };
		Collection results = null;
		try {
			// This counts the handles found for the name, not the message records.
			results = m_handlePersistentStore.findBy("findHandlesByQueue",args);
		} 
		catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		
		if (!results.isEmpty()) {
			iResult = results.size();
		}
		
		return iResult;
	}
	
	/**
	 * Returns the number of undelivered messages for a durable consumer (number
	 * of handles for a specific topic and consumer, to be more precise).
	 * 
	 * @param destination	the topic that the consumer is listening to
	 * @param name			the name of the durable consumer
	 * @return int			the number of messages
	 * @exception  PersistenceException    if error occurs
	 */
	public int getDurableConsumerMessageCount(String destination, String name) throws PersistenceException {
		
		int iResult = 0;
		boolean bDestinationIsValid = false;
		
		// A null or unknown destination gives 0 without searching the handle store.
		if (destination != null) {
			bDestinationIsValid = checkDestination(destination);
		}
		
		if (bDestinationIsValid) {
			Object[] args = { m_handlePersistentStore, destination, name };
			Collection results = null;
			try {
				results = m_handlePersistentStore.findBy("findHandlesByDestinationAndConsumer",args);
			} 
			catch (Exception e) {
				throw new PersistenceException(e.getMessage(), e);
			}
	
			if (!results.isEmpty()) {
				iResult = results.size();
			}			
		}
		
		return iResult;
	}
	
	/**
	 * Removes all messages that are no longer referenced by any handle from the database.
	 *
	 * @return iResult	the number of messages deleted
	 * @exception  PersistenceException    if error occurs
	 */
	public int purgeMessages() throws PersistenceException {
		
		int iResult = 0;
		
		//get all persistent message handles
		Collection handleIds = null;
		// If the handle id lookup fails, handleIds stays null and the unreferenced-message search
		// is skipped, so no message is removed and 0 is returned. An empty collection, by
		// contrast, is still passed on to the finder.
		try {
			Object[] args = { m_handlePersistentStore };
			handleIds = m_handlePersistentStore.findBy("findAllHandleIds", args);
		} 
		catch (Exception e2) {/* gulp */}
		
		//find all messages that are unreferenced in the handles database
		Collection results = null;		
		if (handleIds != null) {
			Object[] args = { m_messagePersistentStore, handleIds };
			try {
				results = m_messagePersistentStore.findBy("findUnreferencedMessages",args);
			} 
			catch (Exception e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}

		//If there are any results, remove the objects	
		if (results != null && !results.isEmpty()) {
			Iterator i = results.iterator();
			while (i.hasNext()) {
				Object key = i.next();
				try {
					m_messagePersistentStore.remove(key);
					iResult++;
				} catch (Exception e) {
					throw new PersistenceException(e.getMessage(), e);
				}
			}
		}

		return iResult;
	}

	/**
	 * Removes expired handles for a given topic, where the persistent 
	 * stores are completely managed by a file database
	 *
	 * @param name			the topic to purge
	 * @return the number of expired handle found and deleted
	 * @exception  PersistenceException    if error occurs
	 */
	public int removeExpiredMessageHandles(String name) throws PersistenceException {
		int iResult = 0;
		
		//remove handles with the matching destination name that have expired
		Object[] args = { m_handlePersistentStore, name };
		Collection results = null;
		try {
			// Only handles are removed; the message records they referenced stay in the message
			// store. A failed search is swallowed and returns 0.
			results = m_handlePersistentStore.findBy("findExpiredHandlesByDest",args);
		} catch (Exception e1) { /* gulp */}
		if (results != null && !results.isEmpty()) {
			Iterator i = results.iterator();
			while (i.hasNext()) {
				Object key = i.next();
				try {
					m_handlePersistentStore.remove(key);
					iResult++;
				} catch (Exception e) {
					throw new PersistenceException(e.getMessage(), e);
				}
			}
		}

		
		return iResult;	
	}

	/**
	 * Wipes all data from the database.
	 *
	 * @return returns    whether the database was successfully wiped or not
	 * @exception  FailedToCreateStoreException    if database was not successfully created
	 */
	public boolean clearDB() throws FailedToCreateStoreException {
		// Operation 1 clears and reopens all four stores.
		return clearDB(1);
	}

	/**
	 * Wipes all messages data (messages and handles) from the database
	 *
	 * @return returns    whether the database was successfully wiped or not
	 * @exception  FailedToCreateStoreException    if database was not successfully created
	 */
	public boolean clearMessages() throws FailedToCreateStoreException {
		// Operation 2 clears and reopens only the message and handle stores.
		return clearDB(2);
	}

	/**
	 * Wipes all messages data from the database (possibly clears other databases too)
	 *
	 * @return returns    whether the database was successfully wiped or not
	 * @exception  FailedToCreateStoreException    if database was not successfully created
	 */
	private boolean clearDB(int iOperation) throws FailedToCreateStoreException {
		// Each store is cleaned on its own: a failure marks the result false, but the other stores
		// are still cleaned. Null stores are skipped. Setup runs afterwards even when cleaning
		// failed, and a setup failure is thrown rather than returned as false.
		boolean bSuccess = true;
        
        // delete all elements from the diskdb stores
		if (m_messagePersistentStore != null) { 
        	try {
        		m_messagePersistentStore.clean();
        	} catch (Exception e) {
        		bSuccess = false;
        	}
        }
        if (m_handlePersistentStore != null) { 
        	try {
        		m_handlePersistentStore.clean();
        	} catch (Exception e) {
        		bSuccess = false;
        	}
        }
        // Operation 2 leaves consumer and destination data in place.
        if (iOperation == 1) {
	        if (m_consumerPersistentStore != null) { 
	        	try {
	            	m_consumerPersistentStore.clean();
	        	} catch (Exception e) {
	        		bSuccess = false;
	        	}
	        }
			if (m_destinationPersistentStore != null) { 
				try {
					m_destinationPersistentStore.clean();
				} catch (Exception e) {
					bSuccess = false;
				}
			}
		}

        // initialize operation - re setup all the diskdb files
        setupPersistentStore(iOperation);
        
        return bSuccess;
	}
}
