/*
 * Rewrites class bytes so that selected methods log their entry and exit, and optionally the calls
 * they make, through the static log method at run time. instrument parses the bytes, and
 * shouldInstrument and the match overloads choose classes by their own name or their direct
 * superclass name. instrumentMethod then inserts bytecode at the start of a method, before each
 * return and around matching call instructions. The inserted code keeps a System.currentTimeMillis
 * start time in a new local and passes the elapsed milliseconds to log. start should run before
 * instrument, because it builds the logTarget mask that is baked into the generated code; with a
 * mask of 0, log writes nothing. log either prints a labelled line or adds to per-thread totals
 * held in a ThreadLocal set.
 */
package solberel.instrument;

import com.techtrader.modules.tools.bytecode.BCClass;
import com.techtrader.modules.tools.bytecode.BCMethod;
import com.techtrader.modules.tools.bytecode.Code;
import com.techtrader.modules.tools.bytecode.Instruction;
import com.techtrader.modules.tools.bytecode.LineNumber;
import com.techtrader.modules.tools.bytecode.LineNumberTableAttribute;
import com.techtrader.modules.tools.bytecode.MethodInstruction;
import com.techtrader.modules.tools.bytecode.ReturnInstruction;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import solberel.kernel.ServiceAdapter;
import solberel.logger.Logger;
import solberel.util.RB;

public class MethodInstrumentor extends ServiceAdapter
  implements MethodInstrumentorMBean
{
  /**
   * Bit flags OR-ed into logTarget; log tests each with a bitwise AND, so both outputs can be
   * active at once (mask 3).
   */
  public static final int DEFAULT_LOGGER = 1;
  public static final int REQUEST_THREAD = 2;

  /**
   * Event codes passed as log's type argument; only METHOD_EXIT and CALL_EXIT carry an elapsed
   * time and feed the per-thread results.
   */
  public static final int METHOD_ENTER = 1;
  public static final int METHOD_EXIT = 2;
  public static final int CALL_ENTER = 3;
  public static final int CALL_EXIT = 4;

  /**
   * Consulted only when a call target is tested against a pattern that is exactly "*"; prefix and
   * exact patterns ignore it.
   */
  private List excludeCallsToList = new ArrayList();
  /**
   * Class-name patterns; while this list is empty no class matches, so instrument returns every
   * class unchanged.
   */
  private List classNameList = new ArrayList();
  private boolean directSubclasses;
  private boolean instrumentMethods;
  private List instrumentMethodList = new ArrayList();
  private boolean instrumentCalls;
  private List instrumentCallsToList = new ArrayList();
  private boolean outputToStandardLogger = true;
  private boolean outputToRequestThread;
  /**
   * Built once by start and pushed as a constant into every generated log call, so changing the
   * output flags later does not affect classes already rewritten.
   */
  private int logTarget;

  /**
   * Static and shared by every instance; log falls back to standard output while it is null.
   */
  private static Logger logger;
  /**
   * The delimiter and labels are static, so setting them through any instance changes the output
   * of every instrumented class.
   */
  private static String delimiter = " ";
  private static String methodEnterLabel = "METHOD ENTER";
  private static String methodExitLabel = "METHOD EXIT";
  private static String callEnterLabel = "CALL ENTER";
  private static String callExitLabel = "CALL EXIT";

  /**
   * Resolved lazily by initMethods and used as the targets of the generated invoke instructions.
   */
  protected static Method logMethod;
  protected static Method currentTimeMillisMethod;
  protected static Method hashCodeMethod;

  /**
   * Holds each thread's Set of MethodInstrumentationResult; log creates it on the first exit event
   * in that thread.
   */
  protected static ThreadLocal threadResults = new ThreadLocal();

  public MethodInstrumentor()
  {
  }

  /**
   * Each call appends one pattern rather than replacing the list; null is ignored and duplicates
   * are kept.
   */
  public void setExcludeCallsTo(String exclude)
  {
    if (exclude != null)
      excludeCallsToList.add(exclude);
  }

  public List getExcludeCallsToList()
  {
    return excludeCallsToList;
  }

  /**
   * Appends a pattern: "*" matches every class, and a trailing "*" matches by prefix, so "app.*"
   * matches "app.Main".
   */
  public void setClassName(String className)
  {
    if (className != null)
      classNameList.add(className);
  }

  public List getClassNameList()
  {
    return classNameList;
  }
  
  /**
   * When true, a class whose own name matches no pattern is still chosen if its immediate
   * superclass name matches; deeper ancestors are not checked.
   */
  public void setDirectSubclasses(boolean direct)
  {
    this.directSubclasses = direct;
  }

  public boolean getDirectSubclasses()
  {
    return directSubclasses;
  }

  /**
   * If both this and instrumentCalls are false, instrument returns the input bytes untouched.
   */
  public void setInstrumentMethods(boolean instrumentMethods)
  {
    this.instrumentMethods = instrumentMethods;
  }

  public boolean getInstrumentMethods()
  {
    return instrumentMethods;
  }

  /**
   * Only methods whose names match one of these patterns are rewritten, and call instrumentation
   * happens only inside such methods.
   */
  public void setInstrumentMethod(String method)
  {
    if (method != null)
      instrumentMethodList.add(method);
  }

  public List getInstrumentMethodList()
  {
    return instrumentMethodList;
  }

  public void setInstrumentCalls(boolean instrumentCalls)
  {
    this.instrumentCalls = instrumentCalls;
  }

  public boolean getInstrumentCalls()
  {
    return instrumentCalls;
  }

  /**
   * Patterns are matched against "owner.method", with the owner as a fully qualified type name.
   */
  public void setInstrumentCallsTo(String callsTo)
  {
    if (callsTo != null)
      instrumentCallsToList.add(callsTo);
  }

  public List getInstrumentCallsToList()
  {
    return instrumentCallsToList;
  }

  public void setOutputToStandardLogger(boolean standardLogger)
  {
    outputToStandardLogger = standardLogger;
  }

  public boolean getOutputToStandardLogger()
  {
    return outputToStandardLogger;
  }

  public void setOutputToRequestThread(boolean requestThread)
  {
    outputToRequestThread = requestThread;
  }

  public boolean getOutputToRequestThread()
  {
    return outputToRequestThread;
  }

  public void setLoggingDelimiter(String delimiter)
  {
    MethodInstrumentor.delimiter = delimiter;
  }

  public String getLoggingDelimiter()
  {
    return delimiter;
  }

  public void setLoggingMethodEnterLabel(String desc)
  {
    methodEnterLabel = desc;
  }

  public String getLoggingMethodEnterLabel()
  {
    return methodEnterLabel;
  }

  public void setLoggingMethodExitLabel(String desc)
  {
    methodExitLabel = desc;
  }

  public String getLoggingMethodExitLabel()
  {
    return methodExitLabel;
  }

  public void setLoggingCallEnterLabel(String desc)
  {
    callEnterLabel = desc;
  }

  public String getLoggingCallEnterLabel()
  {
    return callEnterLabel;
  }

  public void setLoggingCallExitLabel(String desc)
  {
    callExitLabel = desc;
  }

  public String getLoggingCallExitLabel()
  {
    return callExitLabel;
  }

  public void start()
    throws Exception
  {
    logger = getLogger();

    if (getOutputToStandardLogger())
      logTarget |= DEFAULT_LOGGER;
    
    if (getOutputToRequestThread())
      logTarget |= REQUEST_THREAD;

    // Avoid recursion

    setExcludeCallsTo("solberel.instrument.*");
    // instrumentMethod's walk also visits the instructions it has just inserted, so under a "*"
    // call pattern these exclusions stop the generated calls to log and currentTimeMillis from
    // being wrapped again.
    setExcludeCallsTo("java.lang.System.currentTimeMillis");
  }

  /**
   * Returns the same array when instrumentation is off or the class is not chosen; otherwise
   * returns the re-serialized, rewritten class.
   */
  public byte[] instrument(String name, byte[] bytes, ClassLoader loader)
    throws IOException
  {
    if (!getInstrumentMethods() && !getInstrumentCalls())
      return bytes;

    BCClass bcClass = new BCClass(new ByteArrayInputStream(bytes));
    if (!shouldInstrument(bcClass))
      return bytes;

    if (logger != null && logger.isDebugEnabled())
      logger.logDebug(RB.getString(this, "MethodInstrumentor.Instrumenting", bcClass.getName()));

    instrumentMethods(bcClass);

    return bcClass.toByteArray();
  }

  protected boolean shouldInstrument(BCClass bcClass)
  {
    if (bcClass.isInterface())
      return false;

    String name = bcClass.getName();

    // Any name containing '$' is skipped, so nested, inner and anonymous classes are never
    // rewritten.
    if (name.indexOf("$") != -1)
      return false;

    boolean rc = match(name, getClassNameList());

    if (!rc && getDirectSubclasses()) {
      String superName = bcClass.getSuperclassName();
      rc = match(superName, getClassNameList());
    }

    return rc;
  }

  protected boolean match(String name, List list)
  {
    return match(name, list, null);
  }

  /**
   * True on the first pattern that matches; a null or empty list yields false.
   */
  protected boolean match(String name, List list, List excludeList)
  {
    boolean rc = false;

    if (list != null) {
      Iterator i = list.iterator();
      while (i.hasNext()) {
        String s = (String)i.next();
        if (match(name, s, excludeList)) {
          rc = true;
          break;
        }
      }
    }

    return rc;
  }

  protected boolean match(String name, String value)
  {
    return match(name, value, null);
  }

  /**
   * Rules, checked in order: both null gives true; one null gives false; equal strings give true;
   * "*" gives true unless the name matches excludeList; a trailing "*" becomes a prefix test, so
   * "java.*" strips to "java." and matches "java.lang.String.valueOf". A "*" anywhere else needs
   * exact equality.
   */
  protected boolean match(String name, String value, List excludeList)
  {
    boolean rc = false;

    if (name == null && value == null)
      rc = true;
    else if (name == null || value == null)
      ;
    else if (name.equals(value))
      rc = true;
    else if (value.equals("*")) {
      if (excludeList == null)
        rc = true;
      else
        rc = !match(name, excludeList);
    }
    else if (value.endsWith("*")) {
      String s = value.substring(0, value.length()-1);
      if (name.startsWith(s))
        rc = true;
    }

    return rc;
  }

  protected void instrumentMethods(BCClass bcClass)
    throws IOException
  {
    // The generated instructions reference the reflective Method handles, so these must be
    // resolved before any code is emitted.
    initMethods();

    BCMethod[] methods = bcClass.getMethods();

    for (int i=0; i<methods.length; i++) {
      BCMethod method = methods[i];

      // Abstract and native methods have no code, and names starting with "<" are constructors and
      // static initializers, which are left alone.
      if (method.isAbstract() ||
          method.isNative() ||
          method.getName().startsWith("<"))
        continue;

      if (match(method.getName(), getInstrumentMethodList()))
        instrumentMethod(method);
    }
  }

  /**
   * Inserts the enter log and the start-time store first, then walks every instruction, adding
   * exit logging before each return and call logging around matching invocations, and finally
   * recomputes the stack and local limits.
   */
  protected void instrumentMethod(BCMethod method)
    throws IOException
  {
    if (logger != null && logger.isDebugEnabled())
      logger.logDebug(RB.getString(this, "MethodInstrumentor.InstrumentingMethod", method.getName()));

    Code code = method.getCode();
    // Taken before anything is inserted, so the METHOD ENTER line number comes from the method's
    // original first instruction.
    Instruction firstInstruction = code.next();

    // Generate METHOD ENTER code

    code.beforeFirst();
    callLog(method, code, firstInstruction, METHOD_ENTER, null, 0);
    // The start time goes into a freshly allocated long local right after the enter log; every
    // exit log subtracts it.
    int timerVar = callCurrentTimeMillis(method, code);

    // Generate METHOD EXIT code

    int callTimerVar = 0;
    // The walk stops once it reaches the instruction that was last before the walk began, so code
    // inserted after it is not visited.
    code.afterLast();
    Instruction last = code.previous();
    code.beforeFirst();

    // Most recent instruction that starts a LineNumberTable entry; exit and call events report its
    // line, and while it is null they report 0.
    Instruction lastValidLineNo = null;

    while (code.hasNext()) {
      Instruction ins = code.next();

      int ln = getLineNumber(method, code, ins);
      if (ln > 0)
        lastValidLineNo = ins;

      if (ins instanceof ReturnInstruction)
        instrumentReturn(method, code, (ReturnInstruction)ins, lastValidLineNo, timerVar);
      else if (ins instanceof MethodInstruction && getInstrumentCalls()) {
        // One extra local is shared by every instrumented call in the method and is allocated on
        // the first call instruction; 0 means not yet allocated, since timerVar already holds an
        // earlier slot.
        if (callTimerVar == 0)
          callTimerVar = code.getNextLocalsIndex();
        instrumentCall(method, code, (MethodInstruction)ins, lastValidLineNo, callTimerVar);
      }

      if (ins.getByteIndex() >= last.getByteIndex())
        break;
    }

    // The inserted argument pushes, including two-slot longs, and the new long locals change both
    // limits.
    code.calculateMaxStack();
    code.calculateMaxLocals();
  }

  protected static void initMethods()
    throws IOException
  {
    if (logMethod == null) {
      try {
        // The parameter list must exactly mirror log's signature and the order in which callLog
        // pushes its eleven values.
        logMethod = MethodInstrumentor.class.getMethod("log", new Class[] { Integer.TYPE, Integer.TYPE, String.class, Integer.TYPE, String.class, String.class, String.class, String.class, String.class, Integer.TYPE, Long.TYPE });
      }
      catch (Exception ex) {
        throw new IOException(ex.getMessage());
      }
    }

    if (currentTimeMillisMethod == null) {
      try {
        currentTimeMillisMethod = System.class.getMethod("currentTimeMillis", new Class[0]);
      }
      catch (Exception ex) {
        throw new IOException(ex.getMessage());
      }
    }

    if (hashCodeMethod == null) {
      try {
        hashCodeMethod = Object.class.getMethod("hashCode", new Class[0]);
      }
      catch (Exception ex) {
        throw new IOException(ex.getMessage());
      }
    }
  }

  /**
   * Steps the cursor back so the log call lands before the return; since log returns void, any
   * return value already on the stack stays beneath it. code.after then puts the cursor back past
   * the return so the walk can continue.
   */
  protected void instrumentReturn(BCMethod method, Code code, ReturnInstruction ret, Instruction lastValidLine, int timerVar)
  {
    code.previous();

    callLog(method, code, lastValidLine, METHOD_EXIT, null, timerVar);

    code.after(ret);
  }

  protected void instrumentCall(BCMethod method, Code code, MethodInstruction ins, Instruction lastValidLine, int timerVar)
  {
    // For example, a call to String.valueOf gives "java.lang.String.valueOf".
    String fullName = ins.getMethodOwnerTypeName() + "." + ins.getMethodName();
    if (!match(fullName, getInstrumentCallsToList(), getExcludeCallsToList()))
      return;

    // The resulting order is: CALL ENTER log, start time stored into timerVar, the original call,
    // then a CALL EXIT log that computes the elapsed time.
    code.before(ins);
    callLog(method, code, lastValidLine, CALL_ENTER, ins, 0);
    code.invokestatic().setMethod(currentTimeMillisMethod);
    code.lstore().setIndex(timerVar);
    code.after(ins);
    callLog(method, code, lastValidLine, CALL_EXIT, ins, timerVar);
  }

  /**
   * Emits at the current cursor position and returns the new local's index.
   */
  protected int callCurrentTimeMillis(BCMethod method, Code code)
  {
    code.invokestatic().setMethod(currentTimeMillisMethod);
    int var = code.getNextLocalsIndex();
    code.lstore().setIndex(var);
    return var;
  }

  /**
   * Pushes eleven values in exactly the order of log's parameters, then invokes log; it returns
   * the first inserted instruction.
   */
  protected Instruction callLog(BCMethod method, Code code, Instruction currentIns, int type, MethodInstruction callMethod, int timerVar)
  {
    int lineNo = getLineNumber(method, code, currentIns);    

    Instruction ins = code.bipush().setIntConstant(logTarget);
    code.bipush().setIntConstant(type);
    code.ldc().setStringConstant(method.getOwner().getName());
    // In an instance method local 0 is the receiver, and its hashCode identifies the instance in
    // the output; a static method passes 0 instead.
    if (method.isStatic())
      code.bipush().setIntConstant(0);
    else {
      code.aload_0();                                                    // this
      code.invokevirtual().setMethod(hashCodeMethod);
    }
    code.ldc().setStringConstant(method.getName());
    // Rendered by getSignature, for example "(int,String)".
    code.ldc().setStringConstant(getSignature(method.getParamTypeNames()));

    // Method enter and exit events pass null for the three call fields.
    if (callMethod == null) {
      code.aconst_null();
      code.aconst_null();
      code.aconst_null();
    }
    else {
      code.ldc().setStringConstant(callMethod.getMethodOwnerTypeName());
      code.ldc().setStringConstant(callMethod.getMethodName());
      code.ldc().setStringConstant(getSignature(callMethod.getMethodParamTypeNames()));
    }

    code.bipush().setIntConstant(lineNo);

    // With a timer, the elapsed value is computed at run time as the current time minus the stored
    // start time.
    if (timerVar <= 0)
      code.bipush().setLongConstant(0l);
    else {
      code.invokestatic().setMethod(currentTimeMillisMethod);
      code.lload().setIndex(timerVar);                 // var containing start time
      code.lsub();
    }

    code.invokestatic().setMethod(logMethod);

    return ins;
  }

  /**
   * Only an exact startPc match counts, so an instruction in the middle of a source line gets 0,
   * which is why instrumentMethod remembers the last instruction that had a line number.
   */
  protected static int getLineNumber(BCMethod method, Code code, Instruction ins)
  {
    int line = 0;

    if (ins == null)
      return 0;

    LineNumberTableAttribute lnt = (LineNumberTableAttribute)code.getAttribute("LineNumberTable");

    if (lnt != null) {
      int startpc = ins.getByteIndex();
      LineNumber[] ln = lnt.getLineNumbers();
      if (ln != null) {
        for (int i=0; i<ln.length; i++) {
          if (startpc == ln[i].getStartPc()) {
            line = ln[i].getLineNumber();
            break;
          }
        }
      }
    }

    return line;
  }

  /**
   * {"java.lang.String","int","java.lang.reflect.Method"} gives
   * "(String,int,java.lang.reflect.Method)": only direct java.lang types lose the prefix. A null
   * array gives "()", and a null element leaves an empty slot between commas.
   */
  protected static String getSignature(String[] types)
  {
    StringBuffer sb = new StringBuffer("(");

    if (types != null) {
      for (int i=0; i<types.length; i++) {
        if (i > 0)
          sb.append(",");

        String type = types[i];
        if (type != null) {
          if (type.startsWith("java.lang.")) {
            String s = type.substring(10);
            if (s.indexOf(".") == -1)
              type = s;
          }
          sb.append(type);
        }
      }
    }
    
    sb.append(")");

    return sb.toString();
  }

  /**
   * Runs inside instrumented code and reads only static state, so the labels, delimiter and logger
   * in effect at call time are used.
   */
  public static void log(int target, int type, String className, int hashCode, String methodName, String methodType, String callClassName, String callMethodName, String callMethodType, int lineNo, long elapsed)
  {
    // Log to standard logger

    if ((target & DEFAULT_LOGGER) != 0) {

      // With the defaults, a static method's exit reads like "METHOD EXIT app.Main 0 run() 42 15";
      // enter lines omit the elapsed time.
      StringBuffer buf = new StringBuffer();
      if (type == METHOD_ENTER) {
        buf.append(methodEnterLabel);
        buf.append(delimiter);
        buf.append(className);
        buf.append(delimiter);
        buf.append(hashCode);
        buf.append(delimiter);
        buf.append(methodName);
        buf.append(methodType);
        buf.append(delimiter);
        buf.append(lineNo);
      }
      else if (type == METHOD_EXIT) {
        buf.append(methodExitLabel);
        buf.append(delimiter);
        buf.append(className);
        buf.append(delimiter);
        buf.append(hashCode);
        buf.append(delimiter);
        buf.append(methodName);
        buf.append(methodType);
        buf.append(delimiter);
        buf.append(lineNo);
        buf.append(delimiter);
        buf.append(elapsed);
      }
      else if (type == CALL_ENTER) {
        buf.append(callEnterLabel);
        buf.append(delimiter);
        buf.append(className);
        buf.append(delimiter);
        buf.append(hashCode);
        buf.append(delimiter);
        buf.append(methodName);
        buf.append(methodType);
        buf.append(delimiter);
        buf.append(callClassName);
        buf.append(delimiter);
        buf.append(callMethodName);
        buf.append(callMethodType);
        buf.append(delimiter);
        buf.append(lineNo);
      }
      else if (type == CALL_EXIT) {
        buf.append(callExitLabel);
        buf.append(delimiter);
        buf.append(className);
        buf.append(delimiter);
        buf.append(hashCode);
        buf.append(delimiter);
        buf.append(methodName);
        buf.append(methodType);
        buf.append(delimiter);
        buf.append(callClassName);
        buf.append(delimiter);
        buf.append(callMethodName);
        buf.append(callMethodType);
        buf.append(delimiter);
        buf.append(lineNo);
        buf.append(delimiter);
        buf.append(elapsed);
      }
      
      String s = buf.toString();
      // An unknown type leaves the buffer empty, and nothing is logged.
      if (s.length() > 0) {
        if (logger == null)
          System.out.println(s);
        else
          logger.logInfo(s);
      }
    }

    // Log to request thread output

    if ((target & REQUEST_THREAD) != 0 && (type == METHOD_EXIT || type == CALL_EXIT)) {
      
      // Only exit events are aggregated; the key combines the identifiers and the line number, so
      // repeated runs of the same site add to one entry.
      String key = MethodInstrumentationResult.getKey(className, hashCode, methodName, methodType, callClassName, callMethodName, callMethodType, lineNo);

      Set results = getRequestThreadResults();
      if (results == null) {
        // Kept sorted by the comparator, but existing entries are found by a linear scan of keys
        // rather than by a set lookup.
        results = new TreeSet(new MethodInstrumentationResultComparator());
        threadResults.set(results);
      }

      MethodInstrumentationResult r = null;
      Iterator iterator = results.iterator();
      while (iterator.hasNext()) {
        MethodInstrumentationResult mir = (MethodInstrumentationResult)iterator.next();
        if (mir.getKey().equals(key)) {
          r = mir;
          break;
        }
      }

      boolean newResult = false;
      if (r == null) {
        r = new MethodInstrumentationResult(className, hashCode, methodName, methodType, callClassName, callMethodName, callMethodType, lineNo);
        newResult = true;
      }

      r.incrementCount();
      r.incrementElapsedTime(elapsed);

      // A new result is added to the set only after its first count and time have been recorded.
      if (newResult)
        results.add(r);
    }
  }

  /**
   * Returns null until the thread's first exit event, and again after clearRequestThreadResults.
   */
  public static Set getRequestThreadResults()
  {
    return (Set)threadResults.get();
  }

  public static void clearRequestThreadResults()
  {
    // The next exit event in this thread then starts a fresh set.
    threadResults.set(null);
  }

  /**
   * Reads the class file for args[0] from a path relative to the working directory ("app.Main"
   * becomes "app/Main.class"), instruments its service and doGet methods, and overwrites the file.
   * It then optionally instantiates args[1].
   */
  public static void main(String[] args)
  {
    if (args.length < 1) {
      System.out.println("Must specify class");
      return;
    }

    try {
      String name = args[0].replace('.', '/') + ".class";

      InputStream in = new FileInputStream(name);

      int len = in.available();
      byte[] bytes = new byte[len];
      in.read(bytes);
      in.close();

      System.out.println("Instrumenting " + bytes.length + " bytes from " + name);
      MethodInstrumentor mi = new MethodInstrumentor();
      mi.setClassName("*");
      mi.setInstrumentMethods(true);
      mi.setInstrumentMethod("service");
      mi.setInstrumentMethod("doGet");

      // These exclusions matter only for a "*" call pattern, and instrumentCalls stays false here,
      // so only method enter and exit code is added.
      mi.setExcludeCallsTo("java.*");
      mi.setExcludeCallsTo("javax.*");

      mi.setOutputToStandardLogger(true);
      mi.setOutputToRequestThread(true);

      mi.start();

      byte[] b2 = mi.instrument(args[0], bytes, null);

      System.out.println("Writing " + b2.length + " bytes to " + name);
      
      FileOutputStream out = new FileOutputStream(name);
      out.write(b2);
      out.close();

      if (args.length > 1) {
        System.out.println("Instantiating " + args[1]);
        // Instantiates the class through its no-argument constructor, which loads it through the
        // normal class loader.
        Class.forName(args[1]).newInstance();
      }

    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
