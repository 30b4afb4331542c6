/*
 * Runtime message-driven bean instance whose allowed-operation checks come from
 * MessageDrivenOperations, built with the bean's bean-managed-transaction flag.
 */
package jrun.ejb;

import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.operations.MessageDrivenOperations;

/**
 * Represents a runtime bean instance.
 */
public class MessageDrivenInstance extends Instance {
    public MessageDrivenInstance(MessageDrivenMetaData mdmd) {
        setOperations(new MessageDrivenOperations(mdmd.isBeanManagedTx()));
    }
}
