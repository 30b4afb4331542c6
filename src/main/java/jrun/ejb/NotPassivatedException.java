/*
 * Unchecked EJBException subtype offering three constructors: no argument, a wrapped exception or
 * a message.
 */
package jrun.ejb;

import javax.ejb.EJBException;

public class NotPassivatedException extends EJBException {

    public NotPassivatedException () {
        super();
    }

    public NotPassivatedException ( Exception ex ) {
        super(ex);
    }
    public NotPassivatedException ( String msg ) {
        super(msg);
    }
}
