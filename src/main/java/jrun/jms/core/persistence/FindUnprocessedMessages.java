/*
 * Returns every stored MessageImpl whose processed flag is false, across all destinations, as an
 * unordered HashSet of the loaded messages. args[0] of setArgs must be the PersistenceStore.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import jrun.jms.core.message.MessageImpl;

import solberel.persistence.KeySelector;
import solberel.persistence.PersistenceStore;
import solberel.persistence.PersistentObject;
import solberel.persistence.SerializablePersistentObject;

public class FindUnprocessedMessages  extends KeySelector {
	private PersistenceStore m_store;

	public void setArgs(Object[] args) {
		super.setArgs(args);
		m_store = (PersistenceStore)args[0];
	}

	public Collection select(Collection keys) {
		HashSet setResult = new HashSet();
		Iterator i = keys.iterator();
		while( i.hasNext() ) {
			try {
				Object obj = null;
				Object key = i.next();
				PersistentObject value = new SerializablePersistentObject((Serializable)null);
				m_store.load(key, value);
				obj = value.getObject();				
				if(obj instanceof MessageImpl) {
					MessageImpl message = (MessageImpl)obj;
					
					// Messages are returned, not keys, so callers get the loaded objects directly;
					// entries that fail to load are left out without notice.
					if(!message.getProcessed()) {
						setResult.add(message);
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
