/*
 * Checked exception that gathers one or more parse errors, an optional message and optionally the
 * query being parsed, and renders them all in toString. Every constructor sets up the error list,
 * so getErrors never returns null; the message-only constructor leaves it empty.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import jrun.ejb.metadata.QueryMetaData;

public class EjbQLParseException extends Exception
{
  private static final boolean debug = false;
  private List errors_;
  private String message_ = null;
  private EjbQLQuery ejbQLQuery_;

  public EjbQLParseException(String message)
  {
    message_ = message;
    errors_ = new Vector();
  }

  public EjbQLParseException(Throwable t)
  {
    errors_ = new Vector();
    errors_.add(t);
  }

  public EjbQLParseException(Throwable t, EjbQLQuery ejbQLQuery)
  {
    errors_ = new Vector();
    errors_.add(t);
    ejbQLQuery_ = ejbQLQuery;
  }

  public EjbQLParseException(List errors, EjbQLQuery ejbQLQuery)
  {
    // The caller's list is copied, so later changes to it do not alter the errors held here.
    errors_ = new Vector(errors);
    ejbQLQuery_ = ejbQLQuery;
  }

  public List getErrors()
  {
    return errors_;
  }

  public String toString()
  {
    StringBuffer printBuffer = new StringBuffer();
    if (message_!=null)
    {
      printBuffer.append(message_+"\n");
    }
    int errorIndex = 1;
    Throwable next;
    for (Iterator iter = errors_.iterator(); iter.hasNext(); )
    {
      next = (Throwable) iter.next();
      // Numbered headers appear only with two or more errors; with three errors, for example, the
      // output holds "Error 1 :" through "Error 3 :", each followed by that error's message.
      if (errors_.size()>1)
      {
        printBuffer.append("Error "+errorIndex+" :\n");
      }
      String errorMsg = next.getMessage();
			printBuffer.append(errorMsg+"\n");
			errorIndex++;
    }

    // With a query attached, the EJB QL text and the query method name are appended after the
    // errors.
    if (ejbQLQuery_!=null)
    {
      QueryMetaData queryMetaData = ejbQLQuery_.getQueryMetaData();
      printBuffer.append("EJB QL statement : '");
      printBuffer.append(queryMetaData.getEJBQL());
      printBuffer.append("'\n");

      printBuffer.append("EJB QL method    : ");
      printBuffer.append(queryMetaData.getQueryMethodMetaData().getMethodName());
      printBuffer.append("\n");
    }

    return printBuffer.toString();
  }
}
