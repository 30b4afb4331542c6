/*
 * IllegalStateException subtype that only carries a message.
 */
package jrun.ejb;

public class OutsideTransactionScopeException extends IllegalStateException {

    public OutsideTransactionScopeException (String msg) {

        super (msg);

    }
}
