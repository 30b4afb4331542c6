/*
 * Collects the message id strings of every PersistentMessageHandle stored under the given keys,
 * ignoring other stored types. setArgs must put the PersistenceStore in args[0] first.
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

public class FindAllHandleIds extends KeySelector {
	private PersistenceStore m_store;
	
	public void setArgs(Object[] args) {
		super.setArgs(args);
		m_store = (PersistenceStore)args[0];
	}

	public Collection select(Collection keys) {
		HashSet setResult = new HashSet();
		Iterator i = keys.iterator();
		while(i.hasNext()) {
			// A throwing load, or a handle whose getMessageId returns null, only skips that key.
			try {
				Object obj = null;
				Object key = i.next();
				PersistentObject value = new SerializablePersistentObject((Serializable)null);
				m_store.load(key, value);
				obj = value.getObject();
				if(obj instanceof PersistentMessageHandle) {
					PersistentMessageHandle handle = (PersistentMessageHandle)obj;
					// Ids are kept as strings, so two handles with the same message id yield one
					// entry in the set.
					setResult.add(handle.getMessageId().getIdAsString());
				}
			}
			catch(Exception e) { 
				// do nothing
			}
		}
		return setResult;
	}
}
