/*
 * Finds the store key of the Consumer whose name equals args[1] of setArgs, with the
 * PersistenceStore in args[0]; the set holds at most one key, or none.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import solberel.persistence.KeySelector;
import solberel.persistence.PersistenceStore;
import solberel.persistence.PersistentObject;
import solberel.persistence.SerializablePersistentObject;

public class FindConsumerByName extends KeySelector {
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
				obj = value.getObject();				
				if (obj instanceof Consumer){
					Consumer consumer = (Consumer)obj;
					if(m_name.equals(consumer.getName())) {
						setResult.add(key);
						// Stops at the first match, so if several consumers share the name, which
						// key is returned depends on the key collection's iteration order.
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
