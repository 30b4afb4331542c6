/*
 * Returns the store keys of all PersistentMessageHandles whose destination name equals args[1] of
 * setArgs, scanning every key with the PersistenceStore from args[0].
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

public class FindHandlesByQueue extends KeySelector {
	private PersistenceStore m_store;
	private String m_queueName;

	public void setArgs(Object[] args) {
		super.setArgs(args);
		m_store = (PersistenceStore)args[0];
		m_queueName = (String)args[1];
	}

	public Collection select(Collection keys) {
		HashSet setResult = new HashSet();
		Iterator i = keys.iterator();
		while(i.hasNext()) {
			try {
				Object obj = null;
				Object key = i.next();
				PersistentObject value = new SerializablePersistentObject((Serializable)null);
				// Each key costs a full load even when the entry turns out not to be a handle.
				m_store.load(key, value);
				obj = value.getObject();				
				if(obj instanceof PersistentMessageHandle) {
					PersistentMessageHandle handle = (PersistentMessageHandle)obj;
					String strDestination = handle.getDestination().getName();
					// The handle's name is the receiver, so a destination with a null name throws
					// and is skipped, while a null queue name simply matches nothing.
					if(strDestination.equals(m_queueName)) {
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
