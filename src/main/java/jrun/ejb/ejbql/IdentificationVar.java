/*
 * Abstract base for an EJB-QL identification variable, which binds a name to the expression it
 * ranges over. Subclasses supply the abstract schema, table and field names. The Java type comes
 * from the bound expression, that expression is the only child visitors traverse, and equality
 * depends on the name alone.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

public abstract class IdentificationVar extends ExpressionBase
{
   private String name_;
   private Expression expression_;

   public IdentificationVar(String name, Expression expression)
   {
      name_ = name;
      expression_ = expression;
   }

   public boolean isIdentificationVar()
   {
      return true;
   }

   public String getName()
   {
      return name_;
   }

   public Expression getExpression()
   {
      return expression_;
   }

   public boolean isRangeIdentVar()
   {
      return false;
   }

   public boolean isCollectionIdentVar()
   {
      return false;
   }

   public void accept(Visitor visitor)
   {
      visitor.visitIdentificationVar(this);
   }

   public abstract AbstractSchemaName getAbstractSchemaName();

   public abstract String getTableName();

   public abstract Iterator getFieldNames();

   /**
    * Requires a non-null bound expression, because the type is read from it on each call.
    */
   public String getJavaType()
   {
      return expression_.getJavaType();
   }

   public ListIterator getChildren(int traversalType)
   {
      // Builds a new one-element list on each call, so changes made through the returned iterator
      // never reach this variable.
      Vector children = new Vector();
      children.add(expression_);
      return children.listIterator();
   }

   public boolean equals(Object other)
   {
      boolean equal = false;
      if (other instanceof IdentificationVar)
      {
         IdentificationVar otherIdentVar = (IdentificationVar) other;
         // Names compare ignoring case, so "o" and "O" count as the same variable, whatever their
         // bound expressions are.
         equal = this.name_.equalsIgnoreCase(otherIdentVar.name_);
      }
      return equal;
   }
}
