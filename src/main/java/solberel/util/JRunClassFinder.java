package solberel.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import solberel.kernel.JRun;
import solberel.logger.Logger;

/**
 * JRunClassFinder is incharge of finding the Classes required by JRun.
 */
public class JRunClassFinder {

    static String jdkVendor = "Sun";
    static String jdkVersion = "";
    //For IBM JDK, only if the JDK version is 1.4.x or 1.5, use class X500Name from
    //com.ibm.security.x509 package
    static Class X500NameClass;
    static Class derInputStreamClass;
    static Class derOutputStreamClass;
    static Class objectIdentifierClass;
    static Class propertyExpanderClass;
    static Class derValueClass;
    static Class X509CertImplClass;
    static Class propertyExpanderExceptionClass;

    private static Logger logger = null;

    static{
        logger = JRun.getLogger();
        jdkVendor = System.getProperty("java.vendor");
        jdkVersion = System.getProperty("java.version");
        try{
            //For IBM JDK, only if JDK version is 1.4 or 1.5, return the X500Name from
            //com.ibm.security.x509
            if(jdkVendor.indexOf("IBM") != -1 && (
                                    jdkVersion.indexOf("1.4.") != - 1
                                    || jdkVersion.indexOf("1.5") != - 1)){
                X500NameClass = Class.forName("com.ibm.security.x509.X500Name");
                derInputStreamClass = Class.forName("com.ibm.security.util.DerInputStream");
                derOutputStreamClass = Class.forName("com.ibm.security.util.DerOutputStream");
                derValueClass = Class.forName("com.ibm.security.util.DerValue");
                objectIdentifierClass = Class.forName("com.ibm.security.util.ObjectIdentifier");
                X509CertImplClass = Class.forName("com.ibm.security.x509.X509CertImpl");
                propertyExpanderClass = Class.forName("com.ibm.security.util.PropertyExpander");
                propertyExpanderExceptionClass = Class.forName("com.ibm.security.util.PropertyExpander$ExpandException");
            }else{
                X500NameClass = Class.forName("sun.security.x509.X500Name");
                derInputStreamClass = Class.forName("sun.security.util.DerInputStream");
                derOutputStreamClass = Class.forName("sun.security.util.DerOutputStream");
                derValueClass = Class.forName("sun.security.util.DerValue");
                objectIdentifierClass = Class.forName("sun.security.util.ObjectIdentifier");
                X509CertImplClass = Class.forName("sun.security.x509.X509CertImpl");
                propertyExpanderClass = Class.forName("sun.security.util.PropertyExpander");
                propertyExpanderExceptionClass = Class.forName("sun.security.util.PropertyExpander$ExpandException");
            }
        }catch(ClassNotFoundException classEx){
            if ( Trace.classloader ) {
                    Trace.trace("JRunClassFinder: ignoring " + ExceptionUtil.toString(classEx));
            }
            logger.logError(classEx);
        }
    }

    /**
     * Method to fetch the class definition to the classes used by JRun.
     * @param className The class name for which the class definition is required.
     * @return Class The actual class definition of the class.
     */
   public static Class getActualClass(String className){
        // Unknown names return null; callers that pass the result on (getArray, invoke) then fail
        // with NullPointerException instead of a logged error.
        Class targetClass = null;
        if(className.equals("X500Name")){
            targetClass = X500NameClass;
        }else if(className.equals("DerInputStream")){
            targetClass = derInputStreamClass;
        }else if(className.equals("DerOutputStream")){
            targetClass = derOutputStreamClass;
        }else if(className.equals("DerValue")){
            targetClass = derValueClass;
        }else if(className.equals("ObjectIdentifier")){
            targetClass = objectIdentifierClass;
        }else if(className.equals("X509CertImpl")){
            targetClass = X509CertImplClass;
        }else if(className.equals("PropertyExpander")) {
            targetClass = propertyExpanderClass;
        }else if(className.equals("PropertyExpander.ExpandException")) {
            targetClass = propertyExpanderExceptionClass;
        }
        return targetClass;
    }

    public static Object getInstanceOfClass(String className, Object[] args)
    {
        Object        obj = null;
        int            argLen = 0;
        Class[]        intArgsClass = null;
        Constructor intArgsConstructor = null;
        Class classDefinition = getActualClass(className);

        //Create the array of the type of objects being passed in, so the
        //proper constructor can be invoked.
        if(null != args)
        {
            argLen = args.length;
            intArgsClass = new Class[argLen];
            for(int i=0; i<argLen; i++)
            {
                // Constructor lookup uses each argument's runtime class exactly, so a constructor
                // declared with a supertype or primitive parameter is not found; null elements
                // throw NullPointerException.
                intArgsClass[i] = args[i].getClass();
            }
        }
        try
        {
            // Null is returned both for an unknown class name and when construction fails, since
            // every reflective failure is only logged.
            if(null != classDefinition)
            {
                intArgsConstructor = classDefinition.getConstructor(intArgsClass);
                obj = intArgsConstructor.newInstance(args);
            }
        }
        catch (NoSuchMethodException noMthdEx)
        {
            if ( Trace.classloader ) {
                    Trace.trace("JRunClassFinder.getInstanceOfClass: ignoring " + ExceptionUtil.toString(noMthdEx));
            }
            logger.logError(noMthdEx);
        }
        catch (InstantiationException e)
        {
            if ( Trace.classloader ) {
                    Trace.trace("JRunClassFinder.getInstanceOfClass: ignoring " + ExceptionUtil.toString(e));
            }
            logger.logError(e);
        }
        catch (IllegalAccessException e)
        {
            if ( Trace.classloader ) {
                    Trace.trace("JRunClassFinder.getInstanceOfClass: ignoring " + ExceptionUtil.toString(e));
            }
            logger.logError(e);
        }
        catch (IllegalArgumentException e)
        {
            if ( Trace.classloader ) {
                    Trace.trace("JRunClassFinder.getInstanceOfClass: ignoring " + ExceptionUtil.toString(e));
            }
            logger.logError(e);
        }
        catch (InvocationTargetException e)
        {
            if ( Trace.classloader ) {
                    Trace.trace("JRunClassFinder.getInstanceOfClass: ignoring " + ExceptionUtil.toString(e));
            }
            logger.logError(e);
        }

        return obj;
    }


  /**
   * This method would return the array of requested class.
   *
   * @param className    The name of the class for which an array is required.
   * @param arrayLength  Size of the array required.
   * @return Array        The object array created.
   */
  public static Object  getArray(String className, int arrayLength)
  {
    Class arrayClass = getActualClass(className);
    Object result = Array.newInstance(arrayClass, arrayLength);
    return result;
  }

  /**
   * This method invokes the methodName on the obj used as the argument.
   * The method is qualified by the name of the class.
   *
   * @param className    The name of the class from with the method is run.
   * @param obj          Instance of the class for which method is being
   *                     invoked
   * @param methodName   The name of the method which has to be invoked.
   * @params args        The array which holds the arugment for the method
   *                     being invoked.
   */
  public static Object invoke(String className, Object obj, String methodName, Object [] args)
  {
    Object returnObj = null;
    try
    {
        Class[] argTypes = null;
        int argLen = 0;
        if(null != args)
        {
            argLen = args.length;
            argTypes = new Class[argLen];
            for(int i=0; i<argLen; i++) {
                // As with constructors, exact runtime argument classes must match the declared
                // parameter types of methodName.
                argTypes[i] = args[i].getClass();
            }
        }
        Class classToInvoke = getActualClass(className);
        Method methodToInvoke = classToInvoke.getMethod(methodName, argTypes);
        // A null obj works only for static methods; failures are logged and null is returned,
        // indistinguishable from a method returning null.
        returnObj = methodToInvoke.invoke(obj, args);
    }
    catch (IllegalAccessException illegalAccessException)
    {
        if (Trace.classloader) {
            Trace.trace("JRunClassFinder.getInstanceOfClass: ignoring " + ExceptionUtil.toString(illegalAccessException));
        }
        logger.logError(illegalAccessException);
    }
    catch (IllegalArgumentException illegalArgumentException)
    {
        if (Trace.classloader) {
            Trace.trace("JRunClassFinder.getInstanceOfClass: ignoring " + ExceptionUtil.toString(illegalArgumentException));
        }
        logger.logError(illegalArgumentException);
    }
    catch (NoSuchMethodException noSuchMethodException)
    {
        if (Trace.classloader) {
            Trace.trace("JRunClassFinder.getInstanceOfClass: ignoring " + ExceptionUtil.toString(noSuchMethodException));
        }
        logger.logError(noSuchMethodException);
    }
    catch (InvocationTargetException invocationTargetException)
    {
        if (Trace.classloader) {
            Trace.trace("JRunClassFinder.getInstanceOfClass: ignoring " + ExceptionUtil.toString(invocationTargetException));
        }
        logger.logError(invocationTargetException);
    }

      return returnObj;
  }

}
