package jrun.ejb.ejbql;

/**
 * A major clause of a query.
 */
public interface Clause extends Element {
}
