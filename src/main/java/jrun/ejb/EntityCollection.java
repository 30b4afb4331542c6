/*
 * Presents a relationship field of an entity bean as a java.util.Set that stores nothing itself.
 * Each Set operation first checks that the transaction identified by xid is still active or marked
 * for rollback, then calls the matching jrun method on the proxy, passing itself so the proxy can
 * read the field name, EJB name, element type and Xid. The proxy, Xid and transaction manager are
 * transient, so a deserialized copy has a null manager, and every checked operation on it throws
 * OutsideTransactionScopeException.
 */
package jrun.ejb;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.Xid;

import tyrex.tm.TyrexTransactionManager;
import solberel.util.RB;

public class EntityCollection implements Set, Serializable {

    private String ejbName;
    private String fieldName;
    private Class elementType;
    private transient EntityCollectionInterface proxy;
    private transient Xid xid;
    private transient TyrexTransactionManager transactionManager;

    public EntityCollection(String fieldName, String ejbName, Class elementType, EntityCollectionInterface proxy,
            Xid xid, TyrexTransactionManager transactionManager) {
        this.fieldName = fieldName;
        this.ejbName = ejbName;
        this.elementType = elementType;
        this.proxy = proxy;
        this.xid = xid;
        this.transactionManager = transactionManager;
    }

    public boolean add(Object o) {
        checkTransaction();
        // if java.lang.Object is the element type, than we are always sure that all objects are valid
        if (o != null && !elementType.isAssignableFrom(o.getClass())) {
            String s = RB.getString(this, "EntityCollection.IllegalArgument", elementType.getName());
            throw new IllegalArgumentException(s);
        }
        proxy.jrunAdd(this, o);
        // Returns true without any result from the proxy, whose jrunAdd is void.
        return true;
    }

    public boolean addAll(Collection c) {
        checkTransaction();
        Iterator it = c.iterator();
        // Every element is checked before the proxy is called, so one element of the wrong type
        // rejects the whole call and nothing is sent.
        while (it.hasNext()) {
            Object o = it.next();
            if (!elementType.isAssignableFrom(o.getClass())) {
                String s = RB.getString(this, "EntityCollection.IllegalArgument", elementType.getName());
                throw new IllegalArgumentException(s);
            }
        }
        proxy.jrunAddAll(this, c);
        return true;
    }

    /**
     * Very important - we only check for STATUS_ACTIVE and STATUS_MARKED_ROLLBACK status.
     */
    private void checkTransaction() {
        if (transactionManager == null) {
            String s = RB.getString(this, "EntityCollection.OutsideTransaction");
            throw new OutsideTransactionScopeException(s);
        }

        // The transaction is looked up by the stored Xid, not taken from the current thread, so
        // the collection stays usable only while that one transaction lives.
        Transaction tx = transactionManager.getTransaction(xid);

        try {
            // Any other status, such as committed, rolled back or preparing, counts as outside the
            // transaction, just as a missing transaction does.
            if (tx == null || (tx.getStatus() != Status.STATUS_ACTIVE && tx.getStatus() != Status.STATUS_MARKED_ROLLBACK)) {
                String s = RB.getString(this, "EntityCollection.OutsideTransaction");
                throw new OutsideTransactionScopeException(s);
            }

        }
        catch (SystemException e) {
            e.printStackTrace();
            // Only the SystemException's message is kept in the unchecked exception thrown.
            throw new RuntimeException(e.getMessage());
        }
    }

    public void clear() {
        checkTransaction();
        proxy.jrunClear(this);
    }

    public boolean contains(Object o) {
        checkTransaction();
        return proxy.jrunContains(this, o);
    }

    public boolean containsAll(Collection c) {
        checkTransaction();
        return proxy.jrunContainsAll(this, c);
    }

    public boolean equals(Object obj) {
        // Even equals requires a live transaction; two collections are equal when element type,
        // field name, EJB name and proxy are all equal.
        checkTransaction();
        boolean equals = false;
        if (obj instanceof EntityCollection) {
            EntityCollection c = (EntityCollection) obj;

            equals = (c.getElementType().equals(elementType) && c.getFieldName().equals(fieldName)
                    && c.getEJBName().equals(ejbName) && c.getProxy().equals(proxy));
        }
        return equals;
    }

    /**
     * The getters do no transaction check, so they still work after the transaction ends.
     */
    public Class getElementType() {
        return elementType;
    }

    public String getEJBName() {
        return ejbName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getProxy() {
        return proxy;
    }

    public Xid getXid() {
        return xid;
    }

    public boolean isEmpty() {
        checkTransaction();
        return proxy.jrunIsEmpty(this);
    }

    public Iterator iterator() {
        checkTransaction();
        return proxy.jrunIterator(this);
    }

    public boolean remove(Object o) {
        checkTransaction();
        proxy.jrunRemove(this, o);
        // Returns true whatever the relation held, as removeAll and retainAll also do.
        return true;
    }

    public boolean removeAll(Collection c) {
        checkTransaction();
        proxy.jrunRemoveAll(this, c);
        return true;
    }

    public boolean retainAll(Collection c) {
        checkTransaction();
        proxy.jrunRetainAll(this, c);
        return true;
    }

    public int size() {
        checkTransaction();
        return proxy.jrunSize(this);
    }

    public Object[] toArray() {
        checkTransaction();
        return proxy.jrunToArray(this);
    }

    public Object[] toArray(Object[] array) {
        checkTransaction();
        return proxy.jrunToArray(this, array);
    }

}
