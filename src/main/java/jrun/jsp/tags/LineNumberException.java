/*
 * JspException that records the JSP page and source line active when it was created. The
 * constructor finds the _jspService frame in this exception's own stack trace and maps that Java
 * line through the page class loader's table. If any step fails, line stays 0 and page stays null.
 */
package jrun.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import jrun.jsp.JSPClassLoader;
import jrun.jsp.compiler.LineNumberMapping;
import jrun.jsp.compiler.LineNumberMappingTable;
import jrun.jsp.runtime.Utils;

import solberel.util.ReflectionMessageException;

public class LineNumberException
  extends JspException
{
  public int line = 0;
  public String page;

  public LineNumberException (PageContext pageContext) {
    ClassLoader cl = pageContext.getPage().getClass().getClassLoader();
    
    if (cl instanceof JSPClassLoader) {
      int javaLine = Utils.getStackTraceLineNumber(this, "_jspService");

      if (javaLine >= 0) {
        LineNumberMappingTable table = ((JSPClassLoader)cl).getLineNumberMappingTable();
	LineNumberMapping mapping = table == null ? null : table.getMapping(javaLine);
        
        if (mapping != null) {
	  page = '/' + mapping.getSourceFile();
	  line = mapping.getSourceLine();
        }
      }
    }
  }
  
  /**
   * The message text is delegated to ReflectionMessageException, which gets this exception as its
   * argument.
   */
  public String getMessage () {
    return ReflectionMessageException.getMessage(this);
  }
}
