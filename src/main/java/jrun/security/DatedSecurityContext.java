/*
 * Wraps a cached SecurityContext with its key and acts as a scheduled remover for that cache
 * entry. Each run either reschedules itself after delay seconds, when the entry was accessed, or
 * removes the key from the local cache. For a broadcast entry in a clustered process, it first
 * asks each peer cache on another server whether its copy was accessed, and if none was, removes
 * the key from those peers too. The cache is transient and is found again through JNDI when
 * missing, as after deserialization.
 */
package jrun.security;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import javax.naming.Context;

import jrun.naming.JndiSecurityHelper;

import solberel.cluster.ClusterManager;
import solberel.kernel.JRun;
import solberel.logger.Logger;
import solberel.util.RB;
import solberel.util.Trace;

public class DatedSecurityContext implements Runnable, java.io.Serializable {
	private SecurityContext context;
	private Object key;
	private transient SecurityContextCache cache;
	private boolean accessed = false;
	/**
	 * Reschedule interval in seconds; run multiplies it by 1000, so 30 passes 30000 to
	 * scheduleRunnable.
	 */
	private int delay;
	private boolean broadcasted = false;
	private boolean invalid = false;

	public DatedSecurityContext(SecurityContext context,Object key,SecurityContextCache cache,int delay,boolean broadcasted) {
		this.context = context;
		this.key = key;
		this.cache = cache;
		this.delay = delay;
		this.broadcasted = broadcasted;
	}

	public SecurityContext getContext() {
		return context;
	}

	public void setContext(SecurityContext context) {
		this.context = context;
	}

	public boolean isAccessed() {
		return accessed;
	}

	public void setAccessed(boolean accessed) {
		this.accessed = accessed;
	}

	/**
	 * Marks this dated security context invalid so that a scheduled
	 * run does nothing.
	 */
	public void invalidate() {
		this.invalid = true;
		this.accessed=false;
	}

	/**
	 * Fetches the cache from the security manager service through a privileged JNDI lookup; on any
	 * failure it logs a warning and leaves cache null, which makes run return early.
	 */
	private void getCache(){
	      if(cache == null) {
		    Context _ctx = null;
		    try {
			    _ctx = (Context) AccessController.doPrivileged(new PrivilegedExceptionAction(){
					 public Object run() throws Exception {
					     return JndiSecurityHelper.getInitialContext(null);
					 }});

			    JRunSecurityManagerServiceMBean securityMgr=(JRunSecurityManagerServiceMBean)_ctx.lookup("jrun:service/JRunSecurityManagerService");
			    this.cache = securityMgr.getSecurityContextCache();
		    } catch (Exception ex) {
			    Logger logger = JRun.getLogger();
			    if (logger.isWarningEnabled())
				    logger.logWarning(RB.getString(this,"SecurityContextCache.ErrorPropagating",ex.getMessage()));
		    }
	      }
	}

	public void run(){

		// Check if we have been invalidated
		if(invalid)
		    return;

		getCache();
		if(cache==null)
		    return;

		if(broadcasted && ClusterManager.PROCESS_CLUSTERED){
			try {
				// Stops at the first peer reporting access; a RemoteException from any peer ends
				// the scan and leaves accessed as it was.
				if(!accessed) {
					ArrayList peers = cache.getPeers();
					for(int i=0;i<peers.size();i++){
						SecurityContextCacheInterface peerStub = (SecurityContextCacheInterface)peers.get(i);
						if(!(peerStub.getRemoteServerName().equals(cache.getServerName()))) {
							DatedSecurityContext ctx = peerStub.getDatedContext(key);
							if(ctx!=null && ctx.isAccessed()) {
								accessed = true;
								break;
							}
						}
					}
				}
			} catch(java.rmi.RemoteException re) {
				Logger logger = JRun.getLogger();
				if (logger.isWarningEnabled())
					logger.logWarning(RB.getString(this,"SecurityContextCache.ErrorPropagating",re.getMessage()));
			}

			try {
				// Runs even if the scan above failed, so peer removal still proceeds when no
				// access was seen.
				if(!accessed) {
					ArrayList peers = cache.getPeers();
					for(int i=0;i<peers.size();i++){
						SecurityContextCacheInterface peerStub = (SecurityContextCacheInterface)peers.get(i);
						if(!(peerStub.getRemoteServerName().equals(cache.getServerName())))
						    peerStub.remove(key);
					}
				}
			} catch(java.rmi.RemoteException re){
				Logger logger = JRun.getLogger();
				if (logger.isWarningEnabled())
					logger.logWarning(RB.getString(this,"SecurityContextCache.ErrorPropagating",re.getMessage()));
			}
		}

		if(accessed){
			if(Trace.security)
			    Trace.trace("Context " + key + " has been accessed, rescheduling remover");
			try {
				// Cleared before rescheduling, so the next run evicts unless setAccessed(true) is
				// called in between.
				accessed = false;
				cache.scheduleRunnable(this,delay*1000);
			} catch(Exception e){
		    		JRun.getLogger().logError(e);
		    	}
		} else {
			if(Trace.security)
			    Trace.trace("Running remover for security context "+key);
			cache.remove(key);
		}
	 
	}

}
