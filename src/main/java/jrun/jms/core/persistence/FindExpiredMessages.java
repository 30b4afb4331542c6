/*
 * Returns the store keys of every stored MessageImpl whose JMS expiration lies in the past, for
 * any destination; args[0] of setArgs must be the PersistenceStore.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import jrun.jms.core.message.MessageImpl;

import solberel.persistence.KeySelector;
import solberel.persistence.PersistenceStore;
import solberel.persistence.PersistentObject;
import solberel.persistence.SerializablePersistentObject;

public class FindExpiredMessages extends KeySelector {
	private PersistenceStore m_store;

	public void setArgs(Object[] args) {
		super.setArgs(args);
		m_store = (PersistenceStore)args[0];
	}

	public Collection select(Collection keys) {
		Date dateNow = new Date();
		// Captured once before the loop so all messages are compared with one instant.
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
					// Expiration 0 marks a message that never expires, so it is skipped; with now
					// at 5000, expiration 4999 is selected while 5000 and 5001 are not.
					if( (expirationTime != 0) && (expirationTime < timeNow) ) {
						setResult.add(key);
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
