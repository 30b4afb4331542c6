/*
 * Invoker subclass that inherits all of its behavior from AbstractDBInvoker unchanged.
 */
package solberel.persistence.greylock;

public class DB2DBInvoker extends AbstractDBInvoker {
}
