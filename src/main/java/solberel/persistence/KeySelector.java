package solberel.persistence;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Picks the keys of a finder's result out of a store's keys. A store makes one per call, with the
 * finder's name, arguments and method.
 */
public abstract class KeySelector {

    /**
     * The finder's name, arguments and method, set by the store after it makes the selector, so
     * that select can read them.
     */
    private String name;
    private Object[] args;
    private Method method;

    public KeySelector() {
    }

    /**
     * Returns the keys, out of the given ones, that the finder selects.
     */
    public abstract Collection select(Collection keys);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show through getArgs.
     */
    public void setArgs(Object[] args) {
        this.args = args;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }
}
