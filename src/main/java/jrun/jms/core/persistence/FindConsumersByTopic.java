/*
 * Returns the names of all stored Consumers whose topic name equals args[1] of setArgs, with the
 * PersistenceStore in args[0]. Unlike FindConsumerByName it scans every key and returns names, not
 * keys.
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

public class FindConsumersByTopic extends KeySelector {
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
					// With a null topic name from setArgs every comparison throws and is
					// swallowed, so the result is empty.
					if(m_name.equals(consumer.getTopicName())) {
						setResult.add(consumer.getName());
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
