package jrun.transaction;

/**
 * Transaction types. These define the types of
 * transactions supported by the framework.
 */

public interface TransactionTypes
{
    /** No transaction is required; work
     * cannot be part of a transaction. */
    byte TX_NOT_SUPPORTED  = 0;

    /** A transaction is required, create one if it does not exist. */
    byte TX_REQUIRED       = 1;

    /** Work will be part of a transaction if one exists. */
    byte TX_SUPPORTS       = 2;

    /** Work will be performed in its own transaction, if an outer
     * transaction exist, it is suspended. */
    byte TX_REQUIRES_NEW   = 3;

    /** Work must be performed part of an outer transaction. */
    byte TX_MANDATORY      = 4;

    /** Work must not be part of a transaction. */
    byte TX_NEVER          = 5;

    /** The context transaction is not known. */
    byte TX_UNKNOWN        = 6;
}
