package jrun.ejb.ejbql;

import java.util.ListIterator;
import java.util.Vector;

/**
 * Abstract syntax class for the SELECT clause of an EJB QL Query.
 *
 */
public class SelectClause implements Clause {

    private Expression expression_;
    
    /* true if duplicate tuples should be removed.
       false if duplicate tuples should be retained */
    private boolean distinct_;

    public SelectClause(Expression expression, boolean distinct) {
        distinct_ = distinct;
        expression_ = expression;
    }

    public SelectClause(Expression expression) {
        this(expression, false);
    }

    public Expression getExpression() {
        return expression_;
    }

    // can be changed after the clause is created
    public void setDistinct(boolean distinct) {
        distinct_ = distinct;
    }

    public boolean isDistinct() {
        return distinct_;
    }

    public void accept(Visitor visitor) {
        visitor.visitSelectClause(this);
    }

    /**
     * Always exactly one child, the select expression, whatever the traversal type.
     */
    public ListIterator getChildren(int traversalType) {
        Vector children = new Vector();
        children.add(expression_);
        return children.listIterator();
    }

    /**
     * Two clauses that differ only in DISTINCT are equal; expression_ must be non-null or this
     * throws.
     */
    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof SelectClause) {
            SelectClause otherSelect = (SelectClause)other;
            equal = (((expression_.equals(otherSelect.expression_))));
        }
        return equal;
    }

}
