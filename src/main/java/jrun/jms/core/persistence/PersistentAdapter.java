/*
 * Declares storage for four kinds of persistent state, which AbstractPersistentAdapter keeps in
 * one store each: messages, message handles, durable consumers and destinations.
 * setupPersistentStore configures the stores from the metadata, and closePersistentStore ends
 * their use. Every add, remove and check method returns a boolean. Failures surface as
 * PersistenceException, a JMSException that can link the underlying cause.
 */
package jrun.jms.core.persistence;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.messagemgr.PersistentMessageHandle;

/**
 * Stores the provider's persistent state: the messages, a handle per message and consumer,
 * the durable consumers and the destinations. Messages are named by their JMSMessageID.
 */
public interface PersistentAdapter
{
    public void setupPersistentStore(PersistenceManagerMetaData metadata) throws FailedToCreateStoreException;

    public void closePersistentStore();

    public boolean addMessage(MessageImpl message) throws PersistenceException;

    public MessageImpl getMessage(String id) throws PersistenceException;

    public boolean addMessageHandle(PersistentMessageHandle handle) throws PersistenceException;

    public boolean removeMessageHandle(PersistentMessageHandle handle) throws PersistenceException;

    /**
     * Handles are stored one per message and consumer, so a destination together with a consumer
     * name picks out one consumer's waiting handles.
     */
    public Vector getMessageHandles(JmsDestination destination, String name) throws PersistenceException;

    public boolean addDurableConsumer(String topic, String name) throws PersistenceException;

    public boolean removeDurableConsumer(String name) throws PersistenceException;

    public HashMap getAllDurableConsumers() throws PersistenceException;

    public boolean addDestination(String name, boolean queue) throws PersistenceException;

    public boolean removeDestination(String destination) throws PersistenceException;

    public boolean checkDestination(String name) throws PersistenceException;

    public Enumeration getAllDestinations() throws PersistenceException;
}
