package solberel.instrument;

/**
 * The calls counted on a request thread for one instrumented method, call and line: how often
 * they ran and their total elapsed milliseconds.
 */
public class MethodInstrumentationResult
{
  private String key;
  /**
   * An int, so it wraps past Integer.MAX_VALUE calls.
   */
  private int count;
  private long elapsedTime;

  public MethodInstrumentationResult(String className, int hashCode, String methodName, String methodType, String callClassName, String callMethodName, String callMethodType, int lineNo)
  {
    key = getKey(className, hashCode, methodName, methodType, callClassName, callMethodName, callMethodType, lineNo);
  }

  public static String getKey(String className, int hashCode, String methodName, String methodType, String callClassName, String callMethodName, String callMethodType, int lineNo)
  {
    // For example, ("a.B", 17, "run", "()V", "c.D", "go", "(I)V", 42) gives "a.B 17 run()V c.D
    // go(I)V 42".
    return className + " " + hashCode + " " + methodName + methodType + " " + callClassName + " " + callMethodName + callMethodType + " " + lineNo;
  }

  public String getKey()
  {
    return key;
  }

  public void incrementCount()
  {
    count++;
  }

  public void incrementElapsedTime(long elapsed)
  {
    elapsedTime += elapsed;
  }

  public int getCount()
  {
    return count;
  }

  public long getElapsedTime()
  {
    return elapsedTime;
  }
}
