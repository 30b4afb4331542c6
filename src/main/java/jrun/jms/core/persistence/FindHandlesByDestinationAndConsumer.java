/*
 * Collects a KeyValPair of store key and handle for every PersistentMessageHandle addressed to the
 * destination and consumer named in args[1] and args[2] of setArgs. Unlike FindHandleById, the
 * scan covers every key and may return many pairs.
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

public class FindHandlesByDestinationAndConsumer extends KeySelector {
	private PersistenceStore m_store;
	private String m_strDestination;
	private String m_strConsumer;

	public void setArgs(Object[] args) {
		super.setArgs(args);
		m_store = (PersistenceStore)args[0];
		// The order differs from FindHandleByConsumerDestAndId: here the destination comes first,
		// then the consumer.
		m_strDestination = (String)args[1];
		m_strConsumer = (String)args[2];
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

					// A handle with no destination throws here and is skipped by the catch.
					String strDestination = handle.getDestination().getName();
					String strConsumer = handle.getConsumerName();

					if(m_strDestination.equals(strDestination) &&
						m_strConsumer.equals(strConsumer)) {
						setResult.add(new KeyValPair(key, handle));
					}
				}
			}
			catch(Exception e) {	
			}
		}
		return setResult;
	}	
}
