/*
 * Keeps one context record per transaction id in a local context cache and mirrors each lifecycle
 * event (begin, commit, rollback, completion, resume) to peer caches reached through remote stubs.
 * initializeTransactionCache must run before any interceptor callback, because every callback
 * dereferences m_transactionCache. Each callback looks up the context by Xid, changes the local
 * record first, then walks getPeers(), skipping any peer that reports the local server name.
 * Remote failures are traced and then surfaced to the caller as a RuntimeException, or as a
 * RollbackException in commit, thrown from the finally block after the exit trace.
 */
package jrun.transaction;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.management.ObjectName;
import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.xa.Xid;

import solberel.kernel.ServiceAdapter;
import tyrex.tm.TransactionInterceptor;
import solberel.tyrex.tm.impl.TransactionDomainImpl;
import solberel.util.Trace;

public class ClusterTransactionCoordinator 
    extends ServiceAdapter 
    implements TransactionInterceptor,
    		 ClusterTransactionCoordinatorMBean {

    /**
     * Stays null until initializeTransactionCache succeeds, so every interceptor method needs that
     * call first; destroy checks for null and skips the cache.
     */
    private TransactionContextCacheImpl m_transactionCache= null;
    
    //the TXDomainService this coordinator belongs to.
    private TXDomainService m_domainService;
        
    public ClusterTransactionCoordinator(TXDomainService domainService) {
       this.m_domainService = domainService;
    }

    public void start() throws Exception {
        super.start();
    }

    

    public void destroy() throws Exception {
        // destroy transaction cache, only while it is in status 3
        if(m_transactionCache!=null && m_transactionCache.status==3) {
	        	m_transactionCache.destroy();
	        	// Builds the same ObjectName that initializeTransactionCache registered with, so
	        	// the unregister matches the earlier registration: domain
	        	// "<domainName>/<serviceName>" with key service set to the cache's name.
	        	ObjectName _objName = new ObjectName(m_domainService.getDomainName()+"/"+m_domainService.getName(), "service", m_transactionCache.getName());
	        	server.unregisterMBean(_objName);
	        	m_transactionCache.stop();
		}
        super.destroy();
    }
    
    /**
     * The cache is created, initialised, started and registered as an MBean in that order. It is
     * assigned to the field only after all four steps, so if any step throws, the field keeps its
     * old value and destroy ignores the half-built cache.
     */
    public void initializeTransactionCache() throws Exception {
    //   initialize cluster transaction cache
        //create and start TransactionCacheImpl
        TransactionContextCacheImpl _transactionCache = new TransactionContextCacheImpl((TransactionDomainImpl)m_domainService.getTransactionDomain());
        _transactionCache.init();
        _transactionCache.start();
        // Example: with a domain named "txd" and a service named "svc", the ObjectName domain is
        // "txd/svc" and the key is service=<cache name>.
        server.registerMBean(_transactionCache, new ObjectName(m_domainService.getDomainName()+"/"+m_domainService.getName(), "service", _transactionCache.getName()));
        m_transactionCache = _transactionCache;
    }

        
    /**
     * Returns STATUS_UNKNOWN both when the Xid is not cached and when the cache lookup throws a
     * RemoteException, so callers cannot tell those two cases apart.
     */
    public int getTransactionStatus(Xid xid) {
    	int _status = ClusterTransactionStatus.STATUS_UNKNOWN;
    	try {
    		 TransactionContext _ctx = m_transactionCache.get(xid);
    		 if (_ctx != null) _status = _ctx.getTransactionStatus();
    	} 
    	catch (RemoteException re) {
           if(Trace.clustertrn) {Trace.trace("CLUSTER_TRUNSACTION: Got remote exception in ClusterTransactionCoordinator: "+re.getMessage()); re.printStackTrace(); }
        }
    	return _status;
    }
    
    public void begin(Xid xid) {

       String _errorMsg = null;
       TransactionContextImpl _ctx = null;
       if(Trace.clustertrn) {
            Trace.trace("CLUSTER_TRN: Entering  ClusterTransactionCoordinator.begin(xid="+xid+").");
       }

       try {
           // A context is created only for an Xid the cache does not yet hold. A repeated begin
           // for a known Xid changes nothing and propagates nothing.
           if ( m_transactionCache.get(xid) == null ) {
           		_ctx = new TransactionContextImpl();
           		_ctx.m_xid = xid;
           		_ctx.m_status = ClusterTransactionStatus.CLUSTER_ACTIVE;
           		_ctx.m_domain = m_domainService.getDomainName();
           		_ctx.m_originator = getServerName();
           		// The enlisted-server list starts with the originating server alone; resume later
           		// adds other servers, and commit and rollback use this list to choose which peers
           		// to notify.
           		_ctx.m_enlistedServers = new ArrayList();
           		_ctx.m_enlistedServers.add(getServerName());

           		// The context goes into the local cache before any peer sees it, so a peer failure
           		// below leaves the local entry in place.
           		m_transactionCache.put(_ctx);
               
           
           		//propagate the new transaction to all TransactionContextCache peers
           		ArrayList _peers = m_transactionCache.getPeers();
           		for ( int i=0; i<_peers.size(); i++) {
               		TransactionContextCacheRemote _peerStub = (TransactionContextCacheRemote) _peers.get(i);
               		String _remoteServer = null;
               		try {
                   		_remoteServer = _peerStub.getRemoteServerName();
                   		// Peers that report the local server name are skipped, so the context is
                   		// not put twice into this server's cache.
                   		if (!(getServerName().equals(_remoteServer)))  {
                      	 	_peerStub.put(_ctx);
                 		}
               		}
               		catch( RemoteException re)  {
                       	if(Trace.clustertrn) {
               	           Trace.trace("fail to propagate transaction to TransactionContextcache peer on the server:"+_remoteServer);
               		       re.printStackTrace();
                   		}
                   		// When getRemoteServerName itself failed, _remoteServer is still null and
                   		// the failure is ignored. Otherwise the RuntimeException ends the loop at
                   		// once, leaving later peers without the context. It is not a
                   		// RemoteException, so the outer catch does not handle it.
                   		if ( (_remoteServer)!= null) {
                        	throw new RuntimeException("Fail to propagate transaction across the cluster");
                    	}
               		}
           		}
           }
       }
       catch (RemoteException e) {
           // Handles remote failures from the local cache calls (get, put, getPeers). The message
           // is turned into a RuntimeException in the finally block after the exit trace.
           _errorMsg = "Fail to propagate transaction accross the cluster due to:"+e.getMessage();
           if(Trace.clustertrn) {
               Trace.trace(_errorMsg);
               e.printStackTrace();
           }              
       }
       finally {  
           if(Trace.clustertrn) {
               Trace.trace("CLUSTER_TRN: Leaving  ClusterTransactionCoordinator.begin(xid="+xid+").");
           }
           if (_errorMsg != null) {throw new RuntimeException(_errorMsg);}
       }
    
        
        
    }


    public void commit(Xid xid) 
          throws RollbackException {
           TransactionContextImpl _ctx = null;
           boolean _bRollback = false;
           boolean _doException = false;
           if(Trace.clustertrn) {
               Trace.trace("CLUSTER_TRN: Entering  ClusterTransactionCoordinator.commit(xid="+xid+").");
               try { 
                   if (_doException) throw new Exception("test"); 
               } 
               catch ( Exception e) { 
                   e.printStackTrace();
               }
           }

           try  {
               _ctx = (TransactionContextImpl)m_transactionCache.get(xid);
               // A missing context, or one already marked CLUSTER_COMMIT, makes commit a no-op
               // with no exception, so a repeated commit for the same Xid does nothing.
               if (_ctx != null && !(_ctx.getTransactionStatus() == ClusterTransactionStatus.CLUSTER_COMMIT ) ) {
                   // need to check can commit 
                   if( canCommit(_ctx.getTransactionStatus()) ) {
                   		// update the local cache
                        _ctx.m_status = ClusterTransactionStatus.CLUSTER_COMMIT;
                         
                        // propagate commit to the rest of the peers
                        ArrayList _peers = m_transactionCache.getPeers();
                        for ( int i=0; i<_peers.size(); i++) {
                       	    TransactionContextCacheRemote _peerStub = (TransactionContextCacheRemote) _peers.get(i);
               		        String _remoteServer = _peerStub.getRemoteServerName();
                       	// Only servers other than this one that are also enlisted in the
                       	// transaction get the commit status. This loop has no per-peer catch, so
                       	// the first RemoteException, even from getRemoteServerName, skips the
                       	// remaining peers.
                       	if ( !(getServerName().equals(_remoteServer)) 
                            && _ctx.isServerEnlisted(_remoteServer) ) {                    	       
			                      _peerStub.update(xid,ClusterTransactionStatus.CLUSTER_COMMIT);
            		         }
                         }
                    }
               	 	else _bRollback = true;
          		}
           }

           catch (RemoteException e) {
               if(Trace.clustertrn) {
                   Trace.trace("fail to propagate transaction commit accross the cluster due to:");
                   e.printStackTrace();
               }              
               // Any remote failure in the lookup or the propagation becomes a RollbackException
               // from the finally block, even though the local context may already have been set
               // to CLUSTER_COMMIT.
               _bRollback = true;
           }
           
           finally {
               if(Trace.clustertrn) {
                   Trace.trace("CLUSTER_TRN: Leaving ClusterTransactionCoordinator.commit(xid="+xid+").");
               }    
               // Also reached when canCommit refused the status. Example: a context at
               // CLUSTER_ROLL_BACK_SET (1002) sets _bRollback without touching the status or any
               // peer.
               if (_bRollback)
                       	throw new RollbackException("Fail to commit transaction on one of the peers");
            }          
		
     }  
   

    

    public void rollback(Xid xid) {

       TransactionContextImpl _ctx = null;
       boolean _rollback = false;
       
       String _errorMsg = null;
       
       if(Trace.clustertrn) {
            Trace.trace("CLUSTER_TRN: Entering  ClusterTransactionCoordinator.rollback(xid="+xid+").");
       }

       try {
           _ctx = (TransactionContextImpl)m_transactionCache.get(xid);
           // Rollback is skipped when the context is missing or already at CLUSTER_ROLL_BACK, so
           // repeated rollbacks are no-ops. The local status is set before any peer is contacted.
           if (_ctx!= null && !(_ctx.getTransactionStatus() == ClusterTransactionStatus.CLUSTER_ROLL_BACK ) ) {
               if(Trace.clustertrn) Trace.trace("Processing rollback .....................");
			    _ctx.m_status = ClusterTransactionStatus.CLUSTER_ROLL_BACK;
               
                // propagate rollback to the rest of the peers
                ArrayList _peers = m_transactionCache.getPeers();
                for ( int i=0; i<_peers.size(); i++)  {
                    TransactionContextCacheRemote _peerStub = (TransactionContextCacheRemote) _peers.get(i);
                    String _remoteServer = null;
                    try {
                        _remoteServer = _peerStub.getRemoteServerName();
                    	// As in commit, only enlisted servers other than this one get the rollback
                    	// status.
                    	if (!(getServerName().equals(_remoteServer)) 
				            && _ctx.isServerEnlisted(_remoteServer) ) {
                        	if(Trace.clustertrn) {Trace.trace("propagating transaction to TransactionContextcache peer on the server:"+_remoteServer); }
				            _peerStub.update(xid,ClusterTransactionStatus.CLUSTER_ROLL_BACK);
                        	if(Trace.clustertrn) {Trace.trace("Done with transaction propagation to TransactionContextcache peer on the server:"+_remoteServer); }
			            }
                    }
                    catch (RemoteException re) {
                        if(Trace.clustertrn) {
                            Trace.trace("fail to propagate transaction rollabck to TransactionContextcache peer on the server:"+_remoteServer);
                            re.printStackTrace();
                        }
                        // Unlike begin, a failed peer does not stop the loop. Its message is
                        // appended and the loop goes on to the remaining peers; the collected text
                        // is thrown as a single RuntimeException in the finally block.
                        if ( (_remoteServer)!= null) {
                            _errorMsg = _errorMsg + " Fail to propagate transaction rollabck to TransactionContextcache peer on the server:"+
                            	_remoteServer+";";
                        }
                    }
                }
            }
        }
        catch (RemoteException e) {
            _errorMsg = _errorMsg + " Fail to propagate transaction rollabck across the cluster due to"+e.getMessage()+";";
            if(Trace.clustertrn) {
                Trace.trace(_errorMsg);
                e.printStackTrace();
            }              
        }
        finally {  
            if(Trace.clustertrn) {
                Trace.trace("CLUSTER_TRN: Leaving  ClusterTransactionCoordinator.rollback(xid="+xid+").");
            }
            if (_errorMsg != null) {throw new RuntimeException(_errorMsg);}
       }		    
        
     }  

        
    public void completed(Xid xid, int heuristic) {

        String _errorMsg = null;
       
        boolean _doException = false;
       
        if(Trace.clustertrn) {
            Trace.trace("CLUSTER_TRN: Entering  ClusterTransactionCoordinator.completed(xid="+xid+").");
           try  { 
               if (_doException) throw new Exception("test");
           }
           catch (Exception e 
                 ) {
              e.printStackTrace();
           }
        }

        try {
            TransactionContext _ctx = m_transactionCache.get(xid);
            if ( _ctx != null) {
                // The local entry is removed on every server that receives completed, before and
                // regardless of propagation.
                m_transactionCache.remove(xid);
                
	            // Only the server recorded as originator passes the removal on; on any other
	            // server completed affects only its local cache.
	            if ( _ctx.getTransactionOriginator().equals(getServerName())) {
                    // propagate remove to the rest of the peers though the originator server
                    ArrayList _peers = m_transactionCache.getPeers();
                    for ( int i=0; i<_peers.size(); i++) {
                        TransactionContextCacheRemote _peerStub = (TransactionContextCacheRemote) _peers.get(i);
                        String _remoteServer = null;

                        try {
                            _remoteServer =  _peerStub.getRemoteServerName();
                            // The removal is sent only to peers that are not enlisted in the
                            // transaction, and never to this server.
                            if ( !(getServerName().equals(_remoteServer)) 
				                && !_ctx.isServerEnlisted(_remoteServer)) {
				                _peerStub.remove(xid);
                            }
                        }
                            
                        catch (RemoteException re) {
                            // Failures are appended to the message and the loop goes on, so every
                            // reachable peer is still asked to remove the Xid before the
                            // RuntimeException is thrown.
                            if ((_remoteServer)!= null) {
                                _errorMsg = _errorMsg + "Fail to remove TransactionContext from TransactionContextcache peer on the server:" + _remoteServer + " due to: " + re.getMessage();
                            }
                            if(Trace.clustertrn) {
                                Trace.trace("fail to remove TransactionContext from TransactionContextcache peer on the server:" + _remoteServer);
                                re.getMessage();
                            }
                        }
                    }
                }
            }
        }

        catch (RemoteException e) {
            _errorMsg = _errorMsg + " Fail to propagate transaction complete the cluster due to"+e.getMessage()+";";
            if(Trace.clustertrn) {
                Trace.trace(_errorMsg);
                e.printStackTrace();
            }              
        }
        finally {
            if(Trace.clustertrn) {
                Trace.trace("CLUSTER_TRN: Leaving  ClusterTransactionCoordinator.completed(xid="+xid+").");
            }
            if (_errorMsg != null) {throw new RuntimeException(_errorMsg);}
        }


    
    }

        
    
        
        
    public void resume(Xid xid, Thread thread) 
          throws InvalidTransactionException {

        String _errorMsg = null;
        
        boolean _doException = false;
        
        if(Trace.clustertrn) {
            Trace.trace("CLUSTER_TRN: Entering  ClusterTransactionCoordinator.resume(xid="+xid+").");
           try  { 
               if (_doException) throw new Exception("test");
           }
           catch (Exception e 
                 ) {
              e.printStackTrace();
           }
        }
        try {
            TransactionContext _ctx = m_transactionCache.get(xid);
            if ( _ctx != null) {
                // Nothing happens when this server is already enlisted, so resuming the same
                // transaction again on this server sends no further enlistments.
                if (!(_ctx.isServerEnlisted(getServerName())))  {
                    // enlist server 
                    m_transactionCache.enlist(xid, getServerName());
	            // propagate server enlistment to the rest of the peers
                    ArrayList _peers = m_transactionCache.getPeers();
                    for ( int i=0; i<_peers.size(); i++) {
                        TransactionContextCacheRemote _peerStub = (TransactionContextCacheRemote) _peers.get(i);
                        String _remoteServer = null;
                        try {
                            _remoteServer = _peerStub.getRemoteServerName();
                            // The enlistment goes to every other peer, whether or not that peer is
                            // enlisted, so each cache records this server as a participant.
                            if (!(getServerName().equals(_remoteServer))) {
                                _peerStub.enlist(xid, getServerName());
                            }
                        }
                            
                        catch (RemoteException re) {
                            // A failed peer does not stop the loop; messages are collected and
                            // thrown as one RuntimeException once all peers have been tried.
                            if ((_remoteServer)!= null) {
                                _errorMsg = _errorMsg + " Fail to propagate server enlistment to TransactionContextcache peer on the server:"+
                            		_remoteServer+", due to: "+re.getMessage()+";";
                    	    }
                            if(Trace.clustertrn) {
                                Trace.trace("fail to propagate server enlistment to TransactionContextcache peer on the server:"+_remoteServer);
                               re.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        catch (RemoteException e) {
            _errorMsg = _errorMsg + " Fail to propagate server enlistment to TransactionContextCacheRemote due to:"+e.getMessage()+";";
            if(Trace.clustertrn) {
                Trace.trace(" Fail to propagate server enlistment to TransactionContextCacheRemote due to:"+e.getMessage()+";");
                e.printStackTrace();
            }              
        }
        finally {
            if(Trace.clustertrn) {
                Trace.trace("CLUSTER_TRN: Leaving  ClusterTransactionCoordinator.resume(xid="+xid+").");
            }
            if (_errorMsg != null) {throw new RuntimeException(_errorMsg);}
        }
    }        

    public void suspend(Xid xid,  Thread thread) {
    }

        
    /**
    * can commit method.
    *
    * Verify the transaction was which is one of the following states:
    *    ClusterTransactionStatus.CLUSTER_ROLL_BACK
    *    ClusterTransactionStatus.CLUSTER_ROLL_BACK_SET
    *    ClusterTransactionStatus.CLUSTER_REMOVE
    *    ClusterTransactionStatus.CLUSTER_FORGET
    *
    *  if it is one of them it will return false , true otherwise.
    *
    * @param status the current transaction status
    * @return boolean  true if it is ok to commit the transaction, false otherwise
    */
    private boolean canCommit(int status) {
        // Every status except the four listed is allowed to commit, including CLUSTER_ACTIVE
        // (1004), CLUSTER_PREPARE (1003) and any plain javax.transaction.Status value. For
        // example, 1004 returns true and 1001 returns false.
        boolean _canCommit = true;
        if (status == ClusterTransactionStatus.CLUSTER_ROLL_BACK
            || status == ClusterTransactionStatus.CLUSTER_ROLL_BACK_SET
            ||  status == ClusterTransactionStatus.CLUSTER_REMOVE
            || status == ClusterTransactionStatus.CLUSTER_FORGET) {
            _canCommit = false;
        }
        return _canCommit;
    }  

    /**
    * can remove method.
    *
    * Verify the transaction was which is one of the following states:
    *    ClusterTransactionStatus.CLUSTER_ROLL_BACK
    *    ClusterTransactionStatus.CLUSTER_ROLL_BACK_SET
    *    ClusterTransactionStatus.CLUSTER_REMOVE
    *    ClusterTransactionStatus.CLUSTER_FORGET
    *    ClusterTransactionStatus.CLUSTER_COMMIT
    *
    *  if it is one of them it will return true , false otherwise.
    *
    * @param status the current transaction status
    * @return boolean      true if the transaction can be removed, false otherwise
    */
    private boolean canRemove(int status) {
        boolean _canRemove = false;
        if (status == ClusterTransactionStatus.CLUSTER_ROLL_BACK
            || status == ClusterTransactionStatus.CLUSTER_ROLL_BACK_SET
            ||  status == ClusterTransactionStatus.CLUSTER_REMOVE
            || status == ClusterTransactionStatus.CLUSTER_FORGET
            || status == ClusterTransactionStatus.CLUSTER_COMMIT) {
            _canRemove = true;
        }
        return _canRemove;
    }



}
