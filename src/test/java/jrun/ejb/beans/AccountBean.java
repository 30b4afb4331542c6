/*
 * Bean-managed entity bean that keeps each account's balance in a static map keyed by id, shared
 * by every instance in the JVM; creation inserts an entry, finding checks for one, and loading and
 * storing copy the balance between the map and the instance, with the key taken from the entity
 * context.
 */
package jrun.ejb.beans;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;

/** Test bean: a bean-managed entity bean whose store is a map in the server. */
public class AccountBean implements EntityBean {
    /**
     * Every access locks the map itself, so a check and the write that follows it happen as one
     * step.
     */
    private static Map store = new HashMap();

    private EntityContext context;
    private String id;
    private int balance;

    /**
     * Only the instance field changes here; the map sees it when the container calls ejbStore.
     */
    public int deposit(int amount) { balance += amount; return balance; }
    public int balance() { return balance; }

    public String ejbCreate(String id, int balance) throws DuplicateKeyException {
        synchronized (store) {
            if (store.containsKey(id))
                throw new DuplicateKeyException(id);
            store.put(id, new Integer(balance));
        }
        this.id = id;
        this.balance = balance;
        return id;
    }

    public void ejbPostCreate(String id, int balance) {}

    public String ejbFindByPrimaryKey(String id) throws ObjectNotFoundException {
        synchronized (store) {
            if (!store.containsKey(id))
                throw new ObjectNotFoundException(id);
        }
        return id;
    }

    public void ejbLoad() {
        // The key is read from the context rather than kept from creation, so an instance loads
        // whichever entity it is bound to now; an id missing from the map raises
        // NoSuchEntityException.
        id = (String) context.getPrimaryKey();
        synchronized (store) {
            Integer stored = (Integer) store.get(id);
            if (stored == null)
                throw new NoSuchEntityException(id);
            balance = stored.intValue();
        }
    }

    public void ejbStore() {
        synchronized (store) {
            store.put(id, new Integer(balance));
        }
    }

    public void ejbRemove() {
        synchronized (store) {
            store.remove(context.getPrimaryKey());
        }
    }

    public void setEntityContext(EntityContext context) { this.context = context; }
    public void unsetEntityContext() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
}
