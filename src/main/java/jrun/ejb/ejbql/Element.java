package jrun.ejb.ejbql;

import java.util.ListIterator;

/**
 * A node of a parsed EJB QL query. Visitors walk the tree through accept and getChildren.
 */
public interface Element
{
    public void accept(Visitor visitor);

    /**
     * The traversal type decides the order in which the children are returned.
     */
    public ListIterator getChildren(int traversalType);
}
