/*
 * Returns the store key of the first JmsDestination whose name equals args[1] of setArgs, using
 * the PersistenceStore from args[0]. The set is empty when no destination matches.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import jrun.jms.core.client.JmsDestination;

import solberel.persistence.KeySelector;
import solberel.persistence.PersistenceStore;
import solberel.persistence.PersistentObject;
import solberel.persistence.SerializablePersistentObject;

public class FindDestinationByName extends KeySelector {
	private PersistenceStore m_store;
	private String m_name;

	public void setArgs(Object[] args) {
		super.setArgs(args);
		m_store = (PersistenceStore)args[0];
		m_name = (String)args[1];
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
				// Keys holding other object types are still loaded, then passed over.
				obj = value.getObject();				
				if (obj instanceof JmsDestination){
					JmsDestination dest = (JmsDestination)obj;
					if(m_name.equals(dest.getName())) {
						setResult.add(key);
						// Breaking after the first hit gives at most one key; with duplicate names
						// the one found first in the keys' iteration order wins.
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
