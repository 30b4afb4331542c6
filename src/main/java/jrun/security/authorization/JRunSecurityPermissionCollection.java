/*
 * Holds permissions in insertion order without duplicates and answers implies by asking each
 * stored permission in turn. add and remove refuse changes once the collection is read-only. add,
 * remove and implies all lock the list.
 */
package jrun.security.authorization;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class JRunSecurityPermissionCollection extends PermissionCollection
{
    ArrayList m_permissions = new ArrayList();

    /**
     * Returns the live list iterator, so adding or removing during iteration makes ArrayList's
     * iterator throw ConcurrentModificationException.
     */
    public synchronized Iterator iterator() {
        return this.m_permissions.iterator();
    }

    public void remove(Permission permission)
    {
        if (isReadOnly()) {
            throw new SecurityException("Attempt to modify read only permission collection");
        }
        synchronized (this.m_permissions) {
            // Removes the first element equal to the argument; an absent permission is ignored.
            this.m_permissions.remove(permission);
        }
    }

    @Override
    public void add(Permission permission)
    {
        if (isReadOnly()) {
            throw new SecurityException("Attempt to modify read only permission collection");
        }
        synchronized (this.m_permissions) {
            // Duplicates are detected with equals().
            if (!this.m_permissions.contains(permission))
                this.m_permissions.add(permission);
        }
    }

    @Override
    public boolean implies(Permission permission)
    {
        boolean _retVal = false;
        synchronized (this.m_permissions) {
            // Stops at the first stored permission that implies the argument, so an empty
            // collection implies nothing.
            for (int i = 0; (i < this.m_permissions.size()) && (!_retVal); i++) {
                Permission _p = (Permission)this.m_permissions.get(i);
                if ((_p != null) && (_p.implies(permission))) {
                    _retVal = true;
                }
            }
        }
        return _retVal;
    }

    @Override
    public Enumeration elements()
    {
        return null;
    }

    @Override
    public String toString()
    {
        Iterator _iter = iterator();
        StringBuffer sb = new StringBuffer();
        // Each element goes on its own line, indented by one space, between the opening and
        // closing parentheses.
        sb.append(super.toString() + " (\n");
        while (_iter.hasNext()) {
            try {
                sb.append(" ");
                sb.append(_iter.next().toString());
                sb.append("\n");
            }
            catch (NoSuchElementException e) {
            }
        }
        sb.append(")\n");
        return sb.toString();
    }
}
