/*
 * Lists the configurable properties of the instrumentor as getter and setter pairs, on top of the
 * service and Instrumentor contracts it extends. The list properties have a singular setter that
 * appends one pattern per call, paired with a getter that returns the whole list.
 */
package solberel.instrument;

import java.util.List;

import solberel.kernel.ServiceMBean;

public interface MethodInstrumentorMBean
  extends ServiceMBean, Instrumentor
{
  // Calls to exclude (used when instrumenting method calls)

  public void setExcludeCallsTo(String excludeCallsTo);
  public List getExcludeCallsToList();

  // Class names

  public void setClassName(String className);
  public List getClassNameList();

  /**
   * When true, classes are also chosen by their immediate superclass name.
   */
  public void setDirectSubclasses(boolean direct);
  public boolean getDirectSubclasses();

  // Methods

  public void setInstrumentMethods(boolean instrumentMethods);
  public boolean getInstrumentMethods();

  /**
   * Patterns use exact names, "*", or a trailing "*" prefix.
   */
  public void setInstrumentMethod(String method);
  public List getInstrumentMethodList();

  // Calls to instrument

  public void setInstrumentCalls(boolean instrumentCalls);
  public boolean getInstrumentCalls();

  public void setInstrumentCallsTo(String callsTo);
  public List getInstrumentCallsToList();

  // Output control

  public void setOutputToStandardLogger(boolean standardLogger);
  public boolean getOutputToStandardLogger();

  public void setOutputToRequestThread(boolean requestThread);
  public boolean getOutputToRequestThread();

  // Delimiter and labels for logged Method/Call Enter/Exit messages

  public void setLoggingDelimiter(String delimiter);
  /**
   * The delimiter and labels are static in MethodInstrumentor and apply to every instrumented
   * class.
   */
  public String getLoggingDelimiter();

  public void setLoggingMethodEnterLabel(String desc);
  public String getLoggingMethodEnterLabel();

  public void setLoggingMethodExitLabel(String desc);
  public String getLoggingMethodExitLabel();

  public void setLoggingCallEnterLabel(String desc);
  public String getLoggingCallEnterLabel();

  public void setLoggingCallExitLabel(String desc);
  public String getLoggingCallExitLabel();
}
