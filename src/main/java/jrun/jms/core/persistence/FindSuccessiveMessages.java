/*
 * Gathers stored messages that follow a reference handle: same priority, accepted at or after its
 * accepted time and, unless the handle's destination is a wildcard topic, on the same destination
 * name. setArgs takes the PersistenceStore, the reference PersistentMessageHandle and an Integer
 * cap. The result is an unordered HashSet of messages.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.messagemgr.PersistentMessageHandle;

import solberel.persistence.KeySelector;
import solberel.persistence.PersistenceStore;
import solberel.persistence.PersistentObject;
import solberel.persistence.SerializablePersistentObject;

public class FindSuccessiveMessages  extends KeySelector {
	private PersistenceStore m_store;
	private PersistentMessageHandle m_handle;
	private int m_iMaxResults;

	public void setArgs(Object[] args) {
		super.setArgs(args);
		m_store = (PersistenceStore)args[0];
		m_handle = (PersistentMessageHandle)args[1];
		m_iMaxResults = ((Integer)args[2]).intValue();
	}

	public Collection select(Collection keys) {
		int iResultCount = 0;
		HashSet setResult = new HashSet();
		
		// These reference values are read once, before the loop and outside the try, so a null
		// handle throws from select itself.
		JmsDestination targetDest = m_handle.getDestination();
		String targetDestName = targetDest.getName();
		int targetPriority = m_handle.getPriority();
		long targetAcceptTime = m_handle.getAcceptedTime();
		
		Iterator i = keys.iterator();
		// The count is checked before each key, so one more than the cap may be collected: with a
		// cap of 2 the loop still runs at count 2 and can add a third message; a negative cap
		// returns an empty set.
		while( (iResultCount <= m_iMaxResults) && (i.hasNext()) ) {
			try {
				Object obj = null;
				Object key = i.next();
				PersistentObject value = new SerializablePersistentObject((Serializable)null);
				m_store.load(key, value);
				obj = value.getObject();				
				if(obj instanceof MessageImpl) {
					MessageImpl message = (MessageImpl)obj;

					// check for wildcard topics first
					if((targetDest instanceof JmsTopic) && (((JmsTopic)targetDest).isWildCard())) {
						// For a wildcard target the destination is not compared at all; only
						// priority and accepted time filter.
						int priority = message.getJMSPriority();
						long acceptTime = message.getAcceptedTime();						
						if( (priority == targetPriority) && (acceptTime >= targetAcceptTime) ) {
							setResult.add(message);
							iResultCount++;
						}
					}
					else {
						String destName = ((JmsDestination)message.getJMSDestination()).getName();
						int priority = message.getJMSPriority();
						long acceptTime = message.getAcceptedTime();						
						if( targetDestName.equals(destName) && 
							(priority == targetPriority) && 
							(acceptTime >= targetAcceptTime) ) {
							setResult.add(message);
							iResultCount++;
						}	
					}
				}
			}
			catch(Exception e) { 
				// do nothing
			}
		}
		return setResult;
	}	
}
