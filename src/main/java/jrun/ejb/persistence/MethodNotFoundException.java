/*
 * Checked exception holding a root cause for ExceptionWrapper; mapMethods throws it when a
 * bean-managed entity lacks a matching bean method.
 */
package jrun.ejb.persistence;

import solberel.util.ExceptionWrapper;

public class MethodNotFoundException extends Exception
  implements ExceptionWrapper {
  private Throwable rootCause;
  public MethodNotFoundException(Throwable t) {
    rootCause = t;
  }
  public MethodNotFoundException(String msg) {
  }
  public MethodNotFoundException(String message, Throwable t) {
    rootCause = t;
  }
  public Throwable getRootCause() {
    return rootCause;
  }
}
