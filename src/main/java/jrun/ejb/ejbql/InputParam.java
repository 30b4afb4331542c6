/*
 * Represents a positional query parameter such as ?1. It records the parameter index and the
 * declared Java class, and the constructor notes whether that class is an EJB remote or local
 * interface. It acts as a Literal for visitors but holds no value, so getLiteral throws. It
 * renders as a bare "?" in SQL, and equality depends only on the index.
 */
package jrun.ejb.ejbql;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import jrun.ejb.ejbql.parser.ParseException;

public class InputParam extends ExpressionBase
   implements Literal
{
   private Integer paramIndex_;
   /**
    * Holds names appended by addField in call order, and getFields returns this same list rather
    * than a copy.
    */
   private List fields = new ArrayList();
   private Class paramClass_;
   private String javaType_;
   private boolean remoteInterface_ = true;
   private boolean localInterface_ = true;

   public InputParam(Integer paramIndex, Class paramClass)
      throws ParseException
   {
      paramIndex_ = paramIndex;
      paramClass_ = paramClass;
      // Both flags are set here from the class and replace the field defaults of true, so a plain
      // type such as java.lang.String leaves both false.
      remoteInterface_ = EJBObject.class.isAssignableFrom(paramClass_);
      localInterface_ = EJBLocalObject.class.isAssignableFrom(paramClass_);
      javaType_ = paramClass_.getName();
   }

   public Object getLiteral()
   {
      throw new IllegalStateException("getLiteral not applicable");
   }

   public boolean isInputParam()
   {
      return true;
   }

   public boolean isRemoteInterface()
   {
      return remoteInterface_;
   }

   public boolean isLocalInterface()
   {
      return localInterface_;
   }

   public Integer getParamIndex()
   {
      return paramIndex_;
   }

   public Class getParamClass()
   {
      return paramClass_;
   }

   public String getJavaType()
   {
      return javaType_;
   }

   public void accept(Visitor visitor)
   {
      visitor.visitLiteral(this);
   }

   public void addField(String name)
   {
      fields.add(name);
   }

   public List getFields()
   {
      return fields;
   }

   public String toString()
   {
      // Keeps the index in the text form, e.g. "?2", while toSql gives only the placeholder.
      return "?" + paramIndex_;
   }

   public String toSql()
   {
      return "?";
   }

   public boolean equals(Object other)
   {
      boolean equal = false;
      if (other instanceof InputParam)
      {
         InputParam otherInputParam = (InputParam) other;
         equal = this.paramIndex_.equals(otherInputParam.paramIndex_);
      }
      return equal;
   }
}
