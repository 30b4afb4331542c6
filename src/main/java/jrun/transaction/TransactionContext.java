package jrun.transaction;

import java.io.Serializable;

import javax.transaction.xa.Xid;

/**
 * The state of one distributed transaction, as the servers of a cluster
 * share it.
 */
public interface TransactionContext extends Serializable
{
  /**
   * Every server of the cluster identifies the transaction by this Xid.
   */
  public Xid getXid();

  public String getTransactionOriginator();

  public String getTransactionDomain();

  public int getTransactionStatus();

  /**
   * The server is matched by its name.
   */
  public boolean isServerEnlisted(String serverName);
}
