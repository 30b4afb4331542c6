/*
 * Finds the PersistentMessageHandle matching a consumer name, destination name and message id,
 * returning at most one KeyValPair of its store key and the handle. setArgs takes the
 * PersistenceStore, consumer, destination and id in args[0] to args[3], with the consumer before
 * the destination.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import jrun.jms.core.messagemgr.PersistentMessageHandle;

import solberel.persistence.KeySelector;
import solberel.persistence.PersistenceStore;
import solberel.persistence.PersistentObject;
import solberel.persistence.SerializablePersistentObject;

public class FindHandleByConsumerDestAndId extends KeySelector {
	private PersistenceStore m_store;
	private String m_strDestination;
	private String m_strConsumer;
	private String m_strId;

	public void setArgs(Object[] args) {
		super.setArgs(args);
		m_store = (PersistenceStore)args[0];
		m_strConsumer = (String)args[1];
		m_strDestination = (String)args[2];
		m_strId = (String)args[3];	
	}

	public Collection select(Collection keys) {
		HashSet setResult = new HashSet();
		Iterator i = keys.iterator();
		while(i.hasNext()) {
			try {
				Object obj = null;
				Object key = i.next();
				PersistentObject value = new SerializablePersistentObject((Serializable)null);
				m_store.load(key, value);
				obj = value.getObject();				
				if(obj instanceof PersistentMessageHandle) {
					PersistentMessageHandle handle = (PersistentMessageHandle)obj;

					String strDestination = handle.getDestination().getName();
					String strConsumer = handle.getConsumerName();
					String strId = handle.getMessageId().getIdAsString();

					// All three strings must be equal; a null argument from setArgs makes the
					// comparison throw once reached, which is swallowed, so no pair is returned.
					if(m_strId.equals(strId) && 
						m_strDestination.equals(strDestination) &&
						m_strConsumer.equals(strConsumer)) {
						setResult.add(new KeyValPair(key, handle));
						// The loop ends on the first match, so later keys are not loaded.
						break;
					}
				}
			}
			catch(Exception e) {	
			}
		}
		return setResult;
	}	
}
