/*
 * Walks a List of proxies fixed at construction, checking before each step that the transaction
 * named by transactionID is still active or marked for rollback, and removes through the owning
 * collection rather than the list.
 */
package jrun.ejb;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.Xid;

import tyrex.tm.TyrexTransactionManager;
import solberel.util.RB;

public class EntityCollectionIterator implements Iterator {

    private int cursor = 0;
    private List proxyList;
    private Collection entityCollection;

    private Xid transactionID;
    private TyrexTransactionManager transactionManager;

    public EntityCollectionIterator(List proxyList, Collection entityCollection, Xid transactionID,
            TyrexTransactionManager transactionManager) {
        this.proxyList = proxyList;
        this.entityCollection = entityCollection;
        this.transactionID = transactionID;
        this.transactionManager = transactionManager;
    }

    /**
     * Very important - we only check for STATUS_ACTIVE and STATUS_MARKED_ROLLBACK status.
     */
    private void checkTransaction() {
        // Uses the same status rule as EntityCollection, but a failure here throws
        // IllegalStateException.
        Transaction tx = transactionManager.getTransaction(transactionID);
        try {
            if (tx == null || (tx.getStatus() != Status.STATUS_ACTIVE && tx.getStatus() != Status.STATUS_MARKED_ROLLBACK)) {
                String s = RB.getString(this, "EntityCollectionIterator.OutsideTransaction");
                throw new IllegalStateException(s);
            }
        }
        catch (SystemException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public boolean hasNext() {
        checkTransaction();
        return (cursor < proxyList.size());
    }

    public Object next() {
        checkTransaction();
        // The cursor advances after reading, so it always points one past the element last
        // returned.
        return proxyList.get(cursor++);
    }

    public void remove() {
        checkTransaction();
        // Removes the element last returned by next from the relation through the collection;
        // proxyList and cursor stay unchanged, so iteration continues over the original list.
        entityCollection.remove(proxyList.get(cursor - 1));
    }

}
