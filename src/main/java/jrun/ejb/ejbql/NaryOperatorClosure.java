/*
 * Declares an empty package-private class with no fields or methods.
 */
package jrun.ejb.ejbql;

class NaryOperatorClosure
{

}
