/*
 * Holds one transaction's state as exchanged between servers: its Xid, originating server name,
 * domain, status and enlisted server names. Fields are package-private; the cache writes m_status
 * and adds to m_enlistedServers directly, and the constructor only creates the empty server list.
 */
package jrun.transaction;

import java.util.ArrayList;

import javax.transaction.xa.Xid;

/**
 *
 * Transaction context used between servers.
 *
 */
public class TransactionContextImpl implements TransactionContext
{
  ArrayList m_enlistedServers;
  Xid       m_xid;
  String    m_originator;
  int       m_status;
  String    m_domain;


  public TransactionContextImpl()
  {
    m_enlistedServers = new ArrayList();
  }

  public Xid getXid()
  {
    return m_xid;
  }

  public String getTransactionOriginator()
  {
    return m_originator;
  }


  public String getTransactionDomain()
  {
    return m_domain;
  }


  public int getTransactionStatus()
  {
    return m_status;
  }

  public boolean isServerEnlisted(String serverName)
  {
    return m_enlistedServers.contains(serverName);
  }

}
