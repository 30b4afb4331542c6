/*
 * Runtime session bean instance whose operation checks are stateful or stateless according to the
 * metadata, built with its bean-managed-transaction flag.
 */
package jrun.ejb;

import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.operations.StatefulSessionOperations;
import jrun.ejb.operations.StatelessSessionOperations;

/**
 * Represents a runtime session bean instance.
 */
public class SessionInstance extends Instance {

    /**
     * Holds whatever StatefulSessionTimeout is set through the plain setter; it is null until set.
     */
    private StatefulSessionTimeout statefulSessionTimeout;
    
    public SessionInstance(SessionMetaData smd)
    {
        if ( smd.isStateful() )
            setOperations(new StatefulSessionOperations(smd.isBeanManagedTx()));
        else
            setOperations(new StatelessSessionOperations(smd.isBeanManagedTx())); 
    }
    
    public StatefulSessionTimeout getStatefulSessionTimeout() {
        return statefulSessionTimeout;
    }

    public void setStatefulSessionTimeout(StatefulSessionTimeout tw) {
        statefulSessionTimeout = tw;
    }
}
