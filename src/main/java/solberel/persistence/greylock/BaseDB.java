/*
 * Base class that gives the package's constants through Const plus logging hooks; every logging
 * method here is empty and both debug checks return false, so nothing is logged.
 */
package solberel.persistence.greylock;

public class BaseDB implements Const {

    void logDebug(String msg, Throwable th) {
        
    }

    boolean isDebugOn() {
        return false;
    }

    void logDebug(String msg) {
        
    }

    void logError(String msg, Throwable th) {
        
    }

    void logError(String msg) {
        
    }

    static void logErr(String msg, Throwable th) {
        
    }

    static void logDeb(String msg, Throwable th) {
        
    }

    static void logDeb(String msg) {
        
    }

    static boolean isLogDebug() {
        return false;
    }

}
