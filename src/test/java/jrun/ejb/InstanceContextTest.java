/*
 * Checks the table of context operations a bean may call against the method that runs, using
 * Operations subclasses for stateless, stateful and entity beans; assertAllowed turns each check
 * into a pass or a failure.
 */
package jrun.ejb;

import static org.junit.Assert.fail;

import jrun.ejb.operations.EntityOperations;
import jrun.ejb.operations.Operations;
import jrun.ejb.operations.SessionOperations;
import jrun.ejb.operations.StatefulSessionOperations;
import jrun.ejb.operations.StatelessSessionOperations;

import org.junit.Test;

/**
 * The operations a bean may call on its context depend on the method that runs and on who
 * demarcates its transactions.
 */
public class InstanceContextTest {

    /**
     * A normal return from checkAllowedOperations counts as allowed and an IllegalStateException
     * as refused; the test fails when that outcome differs from the expected flag, and any other
     * exception propagates.
     */
    static void assertAllowed(Operations operations, int operation, int methodType, boolean allowed) {
        try {
            operations.checkAllowedOperations(operation, methodType);
            if (!allowed)
                fail("allowed: " + operation + " in " + methodType);
        } catch (IllegalStateException e) {
            if (allowed)
                fail("refused: " + operation + " in " + methodType);
        }
    }

    @Test
    public void checksTheOperationsOfTheRunningMethod() {
        // Per the asserts below, false is the variant where setRollbackOnly works in a business
        // method and getUserTransaction is refused, and true is the reverse.
        Operations container = new StatelessSessionOperations(false);
        Operations bean = new StatelessSessionOperations(true);
        assertAllowed(container, Operations.SET_ROLLBACK_ONLY, Operations.BUSINESS_METHOD, true);
        assertAllowed(bean, Operations.SET_ROLLBACK_ONLY, Operations.BUSINESS_METHOD, false);
        assertAllowed(container, SessionOperations.GET_USER_TRANSACTION, Operations.BUSINESS_METHOD, false);
        assertAllowed(bean, SessionOperations.GET_USER_TRANSACTION, Operations.BUSINESS_METHOD, true);
        assertAllowed(container, Operations.GET_CALLER_PRINCIPAL, Operations.EJB_CREATE, false);
        // Same operation and method type as the line above, refused for a stateless bean but
        // allowed for a stateful one.
        assertAllowed(new StatefulSessionOperations(false), Operations.GET_CALLER_PRINCIPAL, Operations.EJB_CREATE, true);
        assertAllowed(container, Operations.GET_EJB_OBJECT, Operations.CONSTRUCTOR, false);
        assertAllowed(container, Operations.GET_EJB_OBJECT, Operations.NOT_IN_BEAN_METHOD, true);
        assertAllowed(new EntityOperations(), EntityOperations.GET_PRIMARY_KEY, 7, false);
        assertAllowed(new EntityOperations(), EntityOperations.GET_PRIMARY_KEY, 6, true);
    }
}
