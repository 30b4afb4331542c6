/*
 * Defines shared operator instances for EJB-QL constructs that take a variable number of operands:
 * AND, OR, LIKE, BETWEEN, LOCATE, SUBSTRING and a string aggregator. Each private subclass checks
 * operand types in operatesOn, reports a result type and supplies the keywords printed between
 * operands. LIKE and BETWEEN send visitors to their own visit methods. Equality is inherited from
 * OperatorBase and is by identity, so code compares against these constants.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.Vector;

public abstract class NaryOperator
   extends OperatorBase
{

   public static final NaryOperator LIKE = new Like(false);

   public static final NaryOperator NOT_LIKE = new Like(true);

   public static final NaryOperator AND = new And();

   public static final NaryOperator OR = new Or();

   public static final NaryOperator BETWEEN = new Between(false);

   public static final NaryOperator NOT_BETWEEN = new Between(true);

   public static final NaryOperator LOCATE = new Locate();

   public static final NaryOperator SUBSTRING = new Substring();

   public static final NaryOperator STRING_AGGREGATOR =
         new StringAggregator();

   public boolean isNary()
   {
      return true;
   }

   /**
    * Default for the boolean-valued operators: AND over a String operand throws, and accepted
    * operands yield java.lang.Boolean. LOCATE, SUBSTRING and the aggregator override this and skip
    * the check.
    */
   public String getResultType(Vector expressions)
   {
      if (!operatesOn(expressions))
      {
         throw new IllegalArgumentException("Wrong expr type");
      }
      return BOOLEAN_OBJECT_TYPE_NAME;
   }

   /**
    * Repeats one keyword num times, so AND over three operands gives ["AND", "AND"], one between
    * each neighbouring pair. A num of zero or less gives an empty iterator.
    */
   protected Iterator buildPrintStrings(String printString, int num)
   {
      Vector printStrings = new Vector();
      for (int i = 0; i < num; i++)
      {
         printStrings.add(printString);
      }
      return printStrings.iterator();
   }

   private static class And
      extends NaryOperator
   {

      /**
       * Every operand must be Boolean or boolean, and an empty operand list passes.
       */
      public boolean operatesOn(Vector expressions)
      {
         Iterator iter = expressions.iterator();
         while (iter.hasNext())
         {
            Expression next = (Expression) iter.next();
            if (!hasBooleanType(next)) return false;
         }
         return true;
      }

      public Iterator getPrintStrings(Vector expressions)
      {
         // Uses one separator fewer than the operand count, so a single operand prints no keyword.
         return buildPrintStrings("AND", expressions.size() - 1);
      }
   }

   private static class Or
      extends NaryOperator
   {

      public boolean operatesOn(Vector expressions)
      {
         Iterator iter = expressions.iterator();
         while (iter.hasNext())
         {
            Expression next = (Expression) iter.next();
            if (!hasBooleanType(next)) return false;
         }
         return true;
      }

      public Iterator getPrintStrings(Vector expressions)
      {
         return buildPrintStrings("OR", expressions.size() - 1);
      }
   }

   private static class Like
      extends NaryOperator
   {

      private boolean not_;

      public Like(boolean not)
      {
         not_ = not;
      }

      public void acceptOperatorExpression(Visitor visitor, OperatorExpression operatorExpr)
      {
         visitor.visitLikeExpression(operatorExpr);
      }

      public boolean operatesOn(Vector expressions)
      {
         boolean accepted = true;
         Iterator iter = expressions.iterator();
         while (iter.hasNext())
         {
            Expression next = (Expression) iter.next();
            // Every operand, including the pattern and any escape character, must be
            // java.lang.String.
            if (!hasStringType(next))
            {
               accepted = false;
               break;
            }
         }
         return accepted;
      }

      public Iterator getPrintStrings(Vector expressions)
      {
         Vector printStrings = new Vector();
         printStrings.add(not_ ? "NOT LIKE" : "LIKE");
         // A third operand is the escape character, giving the keywords for "x LIKE p ESCAPE e".
         if (expressions.size() == 3)
         {
            printStrings.add("ESCAPE");
         }
         return printStrings.iterator();
      }
   }

   private static class Between
      extends NaryOperator
   {

      private boolean not_;

      public Between(boolean not)
      {
         not_ = not;
      }

      public void acceptOperatorExpression(Visitor visitor, OperatorExpression operatorExpr)
      {
         visitor.visitBetweenExpression(operatorExpr);
      }

      public boolean operatesOn(Vector expressions)
      {
         // Reads exactly three operands (value, lower bound, upper bound), so fewer than three
         // makes elementAt throw. All three must be numeric, so date operands are rejected.
         Expression expr1 = (Expression) expressions.elementAt(0);
         Expression expr2 = (Expression) expressions.elementAt(1);
         Expression expr3 = (Expression) expressions.elementAt(2);
         return (hasNumericType(expr1) && hasNumericType(expr2)
               && hasNumericType(expr3));
      }

      public Iterator getPrintStrings(Vector expressions)
      {
         Vector printStrings = new Vector();
         printStrings.add(not_ ? "NOT BETWEEN" : "BETWEEN");
         // Gives the two keywords for "x BETWEEN a AND b".
         printStrings.add("AND");
         return printStrings.iterator();
      }
   }

   private static class Locate
      extends NaryOperator
   {

      public boolean operatesOn(Vector expressions)
      {
         boolean accepted = false;
         Expression expr1 = (Expression) expressions.elementAt(0);
         Expression expr2 = (Expression) expressions.elementAt(1);
         accepted = hasStringType(expr1) && hasStringType(expr2);
         // The optional third operand must be primitive int exactly, so a java.lang.Integer
         // operand fails here.
         if (accepted && expressions.size() == 3)
         {
            Expression expr3 = (Expression) expressions.elementAt(2);
            accepted = expr3.getJavaType().equals(INTEGER_PRIMITIVE_TYPE_NAME);
         }
         return accepted;
      }

      public String getResultType(Vector expressions)
      {
         // Returns int without checking the operands.
         return INTEGER_PRIMITIVE_TYPE_NAME;
      }

      public boolean isFunction()
      {
         return true;
      }

      public Iterator getPrintStrings(Vector expressions)
      {
         // A single entry, the function name, since isFunction reports true.
         return buildPrintStrings("LOCATE", 1);
      }
   }

   private static class Substring
      extends NaryOperator
   {

      public boolean operatesOn(Vector expressions)
      {
         Expression expr1 = (Expression) expressions.elementAt(0);
         Expression expr2 = (Expression) expressions.elementAt(1);
         Expression expr3 = (Expression) expressions.elementAt(2);
         // Operand 0 must be a String, and operands 1 and 2 must both be primitive int; a
         // java.lang.Integer fails.
         return (hasStringType(expr1) &&
               expr2.getJavaType().equals(INTEGER_PRIMITIVE_TYPE_NAME) &&
               expr3.getJavaType().equals(INTEGER_PRIMITIVE_TYPE_NAME));
      }

      public String getResultType(Vector expressions)
      {
         return STRING_TYPE_NAME;
      }

      public boolean isFunction()
      {
         return true;
      }

      public Iterator getPrintStrings(Vector expressions)
      {
         return buildPrintStrings("SUBSTRING", 1);
      }
   }


   private static class StringAggregator
      extends NaryOperator
   {
      public boolean operatesOn(Vector expressions)
      {
         boolean accepted = true;
         Iterator iter = expressions.iterator();
         while (iter.hasNext())
         {
            Expression next = (Expression) iter.next();
            if (!hasStringType(next))
            {
               accepted = false;
               break;
            }
         }
         return accepted;
      }

      public String getResultType(Vector expressions)
      {
         return STRING_TYPE_NAME;
      }

      public boolean isFunction()
      {
         return true;
      }

      public Iterator getPrintStrings(Vector expressions)
      {
         // Prints one empty keyword, since isFunction reports true.
         return buildPrintStrings("", 1);
      }
   }
}
