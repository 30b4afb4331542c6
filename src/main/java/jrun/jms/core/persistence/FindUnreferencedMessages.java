/*
 * Filters a collection of store keys down to those whose stored object is a MessageImpl with a JMS
 * message ID missing from a given ID collection. setArgs must run before select, because select
 * reads the store and the ID collection that setArgs takes from its argument array.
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

public class FindUnreferencedMessages extends KeySelector {
	private PersistenceStore m_messageStore;
	private Collection m_setHandleIds;

    public void setArgs(Object[] args) {
        super.setArgs(args);
		//args[0] PersistenceStore m_messageStore;
		//args[1] Collection m_setHandleIds;
        m_messageStore = (PersistenceStore)args[0];
        m_setHandleIds = (Collection)args[1];
    }

    /**
     * Keys whose stored object is not a MessageImpl are dropped, as are keys whose load or cast
     * throws. Duplicate keys collapse into one entry in the HashSet.
     */
    public Collection select(Collection keys) {
        HashSet setResult = new HashSet();
		
        Iterator i= keys.iterator();
		
		while (i.hasNext()) {
            try {
                Object key = i.next();
                // This is an empty holder, which load fills with the object stored under the key.
                PersistentObject value = new SerializablePersistentObject((Serializable) null);
                m_messageStore.load(key, value);
                Object obj = value.getObject();
				
				if (obj instanceof MessageImpl) {
					MessageImpl msgimpl = (MessageImpl)obj;
					String strMsgId = msgimpl.getJMSMessageID();
					if (!m_setHandleIds.contains(strMsgId) )
						setResult.add(key);
				}
			}
			catch (Exception e) {
			} 
		} 
        return setResult;
   	}
}
