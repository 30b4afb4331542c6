/*
 * Concrete invoker; all its behaviour comes from AbstractDBInvoker.
 */
package solberel.persistence.greylock;

public class GenericDBInvoker
        extends AbstractDBInvoker
{

}
