/*
 * Finds the first PersistentMessageHandle whose message id string equals args[1] of setArgs and
 * returns it paired with its store key in a KeyValPair. args[0] must be the PersistenceStore; the
 * set has one entry or none.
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

public class FindHandleById extends KeySelector {
	private PersistenceStore m_store;
	private String m_id;

	public void setArgs(Object[] args) {
		super.setArgs(args);
		m_store = (PersistenceStore)args[0];
		m_id = (String)args[1];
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
					String strMessageId = handle.getMessageId().getIdAsString();
					// Here the handle's id is the receiver, so a null m_id simply never matches
					// rather than throwing.
					if(strMessageId.equals(m_id)) {
						KeyValPair entry = new KeyValPair(key, handle);
						setResult.add(entry);
						// Stopping at the first hit keeps the result to one pair.
						break;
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
