/*
 * Wraps in a new PersistentMessageHandle every stored MessageImpl that has not expired and whose
 * destination isEqual to the JmsDestination in args[1] of setArgs. The current time is taken once
 * before the scan.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.messagemgr.PersistentMessageHandle;

import solberel.persistence.KeySelector;
import solberel.persistence.PersistenceStore;
import solberel.persistence.PersistentObject;
import solberel.persistence.SerializablePersistentObject;

public class FindUnexpiredMessagesByDestination  extends KeySelector {
	private PersistenceStore m_store;
	private JmsDestination m_destination;

	public void setArgs(Object[] args) {
		super.setArgs(args);
		m_store = (PersistenceStore)args[0];
		m_destination = (JmsDestination)args[1];
	}

	public Collection select(Collection keys) {
		Date dateNow = new Date();
		long timeNow = dateNow.getTime();		

		HashSet setResult = new HashSet();
		Iterator i = keys.iterator();
		while(i.hasNext()) {
			try {
				Object obj = null;
				Object key = i.next();
				PersistentObject value = new SerializablePersistentObject((Serializable)null);
				m_store.load(key, value);
				obj = value.getObject();				
				if(obj instanceof MessageImpl) {
					MessageImpl message = (MessageImpl)obj;
					long expirationTime = message.getJMSExpiration();
					// Expiration 0 means no expiry; otherwise it must be strictly later than now,
					// so with now at 1000 a message expiring exactly at 1000 is neither returned
					// here nor selected by FindExpiredMessages.
					if( (expirationTime == 0) || (expirationTime > timeNow) ) {
						if(m_destination.isEqual((JmsDestination)message.getJMSDestination()) ){
							// Handles are built from the loaded messages, not read from the store.
							setResult.add(new PersistentMessageHandle(message));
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
