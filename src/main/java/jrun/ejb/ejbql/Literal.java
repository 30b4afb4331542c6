/*
 * Contract for expressions with a fixed value and an SQL rendering.
 */
package jrun.ejb.ejbql;

public interface Literal
   extends Expression
{
   String toString();

   String toSql();

   Object getLiteral();
}
