/*
 * Turns a throwable raised while a JSP page runs into a ServletException, and where it can, into
 * one that points at the JSP source line. It prints the stack trace to text and takes the first
 * line that mentions "_jspService". It reads the Java line number between that line's first colon
 * and the next closing parenthesis, then maps it through the table held by the page's
 * JSPClassLoader. LineNumberException reuses the same line-number helper, so both report positions
 * the same way.
 */
package jrun.jsp.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import jrun.jsp.JSPClassLoader;
import jrun.jsp.compiler.LineNumberMapping;
import jrun.jsp.compiler.LineNumberMappingTable;

public class Utils {
  public static ServletException handleException (Throwable e, PageContext pageContext) throws ServletException, IOException {
    ClassLoader cl = pageContext.getPage().getClass().getClassLoader();
    if (cl instanceof JSPClassLoader) {
      LineNumberMappingTable table = ((JSPClassLoader)cl).getLineNumberMappingTable();
      int javaLine = getStackTraceLineNumber(e, "_jspService");
      
      // A JspException with no message only wraps its root cause, so an IOException or
      // ServletException root cause is rethrown unwrapped instead of being mapped; any other root
      // cause falls through to the mapping below.
      if ((e instanceof JspException) && (e.getMessage() == null)) {
        Throwable rootCause = ((JspException)e).getRootCause();
        
        if (rootCause instanceof IOException)
          throw (IOException)rootCause;
        else if (rootCause instanceof ServletException)
          throw (ServletException)rootCause;
      }
    
      if (javaLine >= 0 && table != null) {
        LineNumberMapping mapping = table.getMapping(javaLine);
        
        if (mapping != null) {
          // The mapped source file is made root-relative by prefixing "/".
          String page = '/' + mapping.getSourceFile();
          int jspLine = mapping.getSourceLine();
          // A source line of -1 means the Java line has no JSP line, so the plain wrapper below is
          // used.
          if (jspLine != -1) {
            return new UncaughtPageException(e, jspLine, page);
          }
        }
      }
    }
    
    // Reached when the loader is not a JSPClassLoader, no _jspService frame or table exists, or
    // the line has no mapping.
    return new ServletException(e);
  }

  public static String getStackTraceAsString (Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    t.printStackTrace(out);
    return sw.toString();
  }
  
  public static String getStackTraceLine (Throwable t, String method) {
    return getStackTraceLine(getStackTraceAsString(t), method);
  }

  /**
   * Returns the first line containing the method text anywhere, or null if no line does; a
   * StringReader does no real I/O, so the ignored IOException only ends the scan.
   */
  public static String getStackTraceLine (String t, String method) {
    BufferedReader br = new BufferedReader(new StringReader(t));
    String line;
    
    try {
      while ((line = br.readLine()) != null) {
        if (line.indexOf(method) != -1)
          return line;
      }
    }
    catch (IOException ioe) { }
    
    return null;
  }
  
  /**
   * Example: the frame "at p._jspService(p_jsp.java:42)" gives 42; a frame such as "(Unknown
   * Source)" has no colon and gives -1.
   */
  public static int getStackTraceLineNumber (Throwable t, String method) {
    String line = getStackTraceLine(getStackTraceAsString(t), method);
    
    if (line == null)
      return -1;
  
    int colon = line.indexOf(':');
    if (colon == -1)
      return -1;
    
    int paren = line.indexOf(')', colon);
    if (paren == -1)
      return -1;
    
    return Integer.valueOf(line.substring(colon + 1, paren));
  }
}
