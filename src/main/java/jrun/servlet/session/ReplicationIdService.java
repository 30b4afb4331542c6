/*
 * Assigns this server a four-character hexadecimal replication id and gathers the ids of cluster
 * peers by server name. start must run first: it reads the id from a properties file under the
 * server root, or derives one from the VM id and saves it so it survives restarts. getIdMap then
 * fills a shared name-to-id cache by finding the local service through naming and querying
 * whichever of its peers reports each requested name.
 */
package jrun.servlet.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import jrun.deployment.DeploymentException;
import jrun.naming.NamingService;

import solberel.cluster.ClusterableServiceAdapter;
import solberel.kernel.JRun;
import solberel.logger.Logger;
import solberel.util.RB;
import solberel.util.Trace;

public class ReplicationIdService
	extends ClusterableServiceAdapter
	implements ReplicationIdServiceMBean, ReplicationIdServiceRemote
{
	
    private String replicationId;
    /**
     * Cache of server name to replication id, filled only by getIdMap and returned to callers as
     * the live map rather than a copy.
     */
    private Map    replicationIdMap = new HashMap();
    private static String REP_PROP_FILE = "SERVER-INF/connector.properties";
    private static String REP_PROP_NAME = "server.id";

    public void start() throws Exception {
        super.start();
        String root = JRun.getServerRootDirectory();
        File   file = new File(root, REP_PROP_FILE);
  	Properties props = new Properties();
  	if( file.exists() ) {
    	    props.load(new FileInputStream(file));
    	    replicationId = props.getProperty(REP_PROP_NAME);
	    // A missing value or one not exactly four characters is logged and discarded, so a new id
	    // is derived below.
	    if(replicationId == null || replicationId.length() != 4) {
	      getLogger().logError(RB.getString(this, "ReplicationIdService.InvalidId", 
						replicationId, REP_PROP_NAME));
	      replicationId=null;
	    }
	}
  	if( replicationId == null ) {
            // The VM id string's bytes are read as one big integer and reduced mod 64000, giving 0
            // to 63999, whose hex form has at most four digits; for example a remainder of 255
            // gives ff, padded below to 00ff, and 63999 gives f9ff.
            BigInteger big = new BigInteger(JRun.getVMID().toString().getBytes());
            replicationId = Integer.toHexString( big.mod(new BigInteger("64000")).intValue() );
	    while(replicationId.length() < 4) 
	      replicationId = "0" + replicationId;
	    props.setProperty(REP_PROP_NAME, replicationId);
	    // Writes back every property loaded from the file along with the new id; if the file did
	    // not exist it is created holding only the id.
	    props.store( new FileOutputStream( file ), null );
	}
	if(getLogger().isDebugEnabled())
  	  getLogger().logDebug(RB.getString(this, "ReplicationIdService.Id", replicationId));
	if(replicationId.length() != 4) {
	  throw new DeploymentException("replicationId isn't length 4. " +
					" This should never happen!");
	}
    }
	
    public String getReplicationId() {
	return replicationId;
    }

    public synchronized Map getIdMap( Collection serverSet ){
	if( serverSet == null ) 
	  return null;

	Iterator i = serverSet.iterator();
	while( i.hasNext() ){
	  String serverName = (String)i.next();
	  String serverId = (String)replicationIdMap.get(serverName);
	  if(serverId == null) { //means that we dont have the id for this server so
	    //try to get it from the replicable service
	    try {
	      ReplicationIdServiceRemote remoteIdService  =
		(ReplicationIdServiceRemote)NamingService.lookupInServerContext("ReplicationIdService");
	      ArrayList _peers = remoteIdService.getPeers();
	      if (_peers != null) {
		synchronized (_peers) {
		  // Every peer is checked, not just the first match, so when two peers report the same
		  // name the last one's id is kept.
		  for (int j = 0; j < _peers.size(); j++) {
		    ReplicationIdServiceRemote currPeer = (ReplicationIdServiceRemote) _peers.get(j);
		    String remServerName = currPeer.getRemoteServerName();
		    if(remServerName == null)
		      continue;
		    if(remServerName.equals(serverName)) {
		      serverId = currPeer.getReplicationId();
		      // Checked before the put, so it flags an id already held under a different server
		      // name.
		      if(replicationIdMap.containsValue(serverId))
			getLogger().logError(RB.getString(this, "ReplicationIdService.DuplicateId"));
		      if(Trace.servlet) 
			Trace.trace("Adding to replicationIdMap: serverName: " + serverName +
				    ", serverId: " + serverId);
		      replicationIdMap.put(serverName, serverId);
		    }
		  }
                   	    
		}
	      }
	    } catch (Exception ex) {
	      // A failure skips only this server, which stays absent from the map; the stack trace is
	      // logged only when warnings are enabled.
	      Logger logger = getLogger();
	      if (logger.isWarningEnabled()) {
		logger.logWarning(RB.getString(this, "ReplicationIdService.NoReplicationService", serverName));
                // Do not suppress the stack dump
		logger.logError(ex);
	      }
	    }
	  }
	}
	// Servers whose id was not found are simply absent, and entries from earlier calls for servers
	// outside serverSet remain.
	return replicationIdMap;
    }

}
