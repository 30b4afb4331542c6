/*
 * Selects the store keys of PersistentMessageHandles that belong to the destination named in
 * args[1] of setArgs and whose expiry time has passed. The current time is read once, so every
 * handle is judged against the same instant.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import jrun.jms.core.messagemgr.PersistentMessageHandle;

import solberel.persistence.KeySelector;
import solberel.persistence.PersistenceStore;
import solberel.persistence.PersistentObject;
import solberel.persistence.SerializablePersistentObject;

public class FindExpiredHandlesByDest extends KeySelector {
	private PersistenceStore m_store;
	private String m_strDestination;

	public void setArgs(Object[] args) {
		super.setArgs(args);
		m_store = (PersistenceStore)args[0];
		m_strDestination = (String)args[1];
	}

	public Collection select(Collection keys) {
		Date dateNow = new Date();
		long timeNow = dateNow.getTime();	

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

					long expirationTime = handle.getExpiryTime();
					String strDestination = handle.getDestination().getName();

					// An expiry of 0 means the handle never expires and is never selected;
					// otherwise it counts as expired only when strictly earlier than now, e.g.
					// with now at 1000, expiry 999 is selected but 1000 is not.
					if(m_strDestination.equals(strDestination) &&
						(expirationTime != 0) && (expirationTime < timeNow)) {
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
