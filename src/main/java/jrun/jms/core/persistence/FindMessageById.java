/*
 * Finds the stored MessageImpl whose JMS message id equals args[1] of setArgs and returns at most
 * one KeyValPair of its store key and the message. args[0] must be the PersistenceStore.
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

public class FindMessageById extends KeySelector {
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
				if(obj instanceof MessageImpl) {
					MessageImpl message = (MessageImpl)obj;
					String strMessageId = message.getJMSMessageID();
					// A message without an id throws on this call and is skipped; a null m_id
					// never matches.
					if(strMessageId.equals(m_id)) {
						KeyValPair entry = new KeyValPair(key, message);
						setResult.add(entry);
						// The scan ends at the first match, so a duplicated id yields only the
						// first key in iteration order.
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
