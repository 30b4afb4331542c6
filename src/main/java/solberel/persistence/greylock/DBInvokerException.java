/*
 * DBException subtype whose cause constructor takes its message from the cause's toString.
 */
package solberel.persistence.greylock;

public class DBInvokerException extends DBException{
    
    public DBInvokerException() {}
    public DBInvokerException(Throwable th) {
        super(th);
    }
}
