package org.omg.CosTransactions;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Stand-in for the CORBA skeleton base of Terminator that the served transaction manager extends and
 * that the served OMG API no longer holds. Only in-process calls are made: a call that arrives
 * through an ORB is refused.
 */
public abstract class _TerminatorImplBase extends ObjectImpl implements Terminator, InvokeHandler {

    public String[] _ids() {
        return new String[] { "IDL:omg.org/CosTransactions/Terminator:1.0" };
    }

    /**
     * Refuses every call; generated skeletons dispatch known operations.
     */
    public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
        throw new BAD_OPERATION(method);
    }
}
