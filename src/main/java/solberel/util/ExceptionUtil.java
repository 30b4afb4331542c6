package solberel.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

/**
 * Text of exceptions and of the exceptions they wrap.
 */
public class ExceptionUtil
{
    /** One line: the class and message of the exception, then those of each wrapped cause. */
    public static String toString(Throwable t)
    {
        StringBuffer sb = new StringBuffer();
        // At most 10 levels are followed, so a cycle of causes cannot loop forever.
        for (int depth = 0; t != null && depth < 10; t = wrappedException(t), depth++) {
            if (depth > 0)
                sb.append("; caused by: ");
            sb.append(t.getClass().getName());
            if (t.getMessage() != null)
                sb.append(": ").append(t.getMessage());
        }
        return sb.toString();
    }

    /** The stack traces of the exception and of each wrapped cause. */
    public static String exceptionToString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        for (int depth = 0; t != null && depth < 10; depth++) {
            if (depth > 0)
                pw.print("Root cause: ");
            t.printStackTrace(pw);
            Throwable wrapped = wrappedException(t);
            // printStackTrace already shows the standard cause chain
            t = wrapped == t.getCause() ? null : wrapped;
        }
        pw.flush();
        return sw.toString();
    }

    /**
     * The exception that t wraps: its root cause as an {@link ExceptionWrapper}, or through a
     * <code>getRootCause</code>, <code>getTargetException</code> or <code>getCause</code> method;
     * null when it wraps none.
     */
    public static Throwable wrappedException(Throwable t)
    {
        if (t == null)
            return null;
        Throwable cause = null;
        if (t instanceof ExceptionWrapper) {
            cause = ((ExceptionWrapper) t).getRootCause();
        } else {
            // The names are tried in this order; the first method that exists and returns a
            // non-null Throwable wins.
            String[] names = {"getRootCause", "getTargetException", "getLinkedException", "getCause"};
            for (int i = 0; i < names.length && cause == null; i++) {
                try {
                    Method m = t.getClass().getMethod(names[i], new Class[0]);
                    if (Throwable.class.isAssignableFrom(m.getReturnType()))
                        cause = (Throwable) m.invoke(t, new Object[0]);
                } catch (Exception e) {
                }
            }
        }
        // A method that returns the exception itself, as getCause may, counts as no cause.
        return cause == t ? null : cause;
    }
}
