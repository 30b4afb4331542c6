package jrun.ejb;

import java.util.Collection;
import java.util.Iterator;

/**
 * Implemented by CMP 2.0 entity proxies. EntityCollection passes itself as the first argument, so
 * the implementation can locate the relation by EJB name, field name, element type and xid instead
 * of holding per-collection state. EntityCollection checks the transaction before each call, so
 * implementations are reached only while that transaction is active or marked for rollback. The
 * add and remove methods return nothing, which is why EntityCollection always reports true.
 */
public interface EntityCollectionInterface {

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     * @param o Object to be added in the relation
     *
     */
    public void jrunAdd(EntityCollection collection, Object o);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     * @param c Collection of objects to be added in the relation
     *
     */
    public void jrunAddAll(EntityCollection collection, Collection c);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     *
     */
    public void jrunClear(EntityCollection collection);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     * @param o Object to be verified
     *
     * @return true if the object is a member of the relation
     *
     */
    public boolean jrunContains(EntityCollection collection, Object o);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     * @param c Collection of objects to be verified
     *
     * @return true if all of the elements in 'c' are a member of the relation, or false otherwise
     *
     */
    public boolean jrunContainsAll(EntityCollection collection, Collection c);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     *
     * @return True if this collection does not contain any object, false otherwise.
     *
     */
    public boolean jrunIsEmpty(EntityCollection collection);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     *
     * @return an Iterator for the collection
     *
     */
    public Iterator jrunIterator(EntityCollection collection);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     * @param o Object to be removed from the relation
     *
     */
    public void jrunRemove(EntityCollection collection, Object o);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     * @param c Collection of objects to be removed in the relation
     *
     */
    public void jrunRemoveAll(EntityCollection collection, Collection c);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     * @param c Collection containing objects to be retained in the relation
     *
     */
    public void jrunRetainAll(EntityCollection collection, Collection c);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     *
     * @return The number of objects currently in the relation
     *
     */
    public int jrunSize(EntityCollection collection);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     *
     * @return and array containing all the relation objects
     *
     */
    public Object[] jrunToArray(EntityCollection collection);

    /**
     * Method used as a java.util.Collection interface
     *
     * @param collection EntityCollection containing the collection parameters (name, field, element type, xid)
     * @param array the array passed as parameter may be used to keep the result, or instantiate a new one, what will
     * depend on the length of the array.
     *
     * @return an array containing all the relation objects
     *
     */
    public Object[] jrunToArray(EntityCollection collection, Object[] array);

}
