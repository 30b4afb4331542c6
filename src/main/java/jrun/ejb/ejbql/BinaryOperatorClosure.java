package jrun.ejb.ejbql;

/**
 * Empty helper class belonging to {@link BinaryOperator}.
 */
class BinaryOperatorClosure {
}
