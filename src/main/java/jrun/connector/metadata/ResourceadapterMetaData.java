/*
 * Holds the settings for one resource adapter: the connection factory, connection and managed
 * connection factory class names, transaction and reauthentication support, and the managed
 * connection factory instances keyed by JNDI name. setJRunMCFInstances must run before init,
 * because it records the display name and creates the instance map that init and the instance
 * getters read. init then initialises each supplied instance. When no instance was supplied, init
 * instead creates one default instance named after the display name or the managed connection
 * factory class. The string fields are plain values stored by their setters without checks.
 */
package jrun.connector.metadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import solberel.xml.XMLMetaData;

public class ResourceadapterMetaData
    extends XMLMetaData
{
    private String connectionfactoryInterface;
    private String connectionfactoryImplClass;

    private String connectionInterface;
    private String connectionImplClass;

    private String managedconnectionfactoryClass;
    private List   configPropertyMetaData;

 
    private String      transactionSupport; // NoTransaction XATransaction LocalTransaction
    private List  authenticationMechanismMetaData=null;
    private boolean     reauthenticationSupport = false;

    private List  securityPermissionMetaData = null;

    private String displayName;

    /**
     * setTransactionSupport stores its argument unchecked, so getTransactionSupport may return a
     * string other than these three, or null if it was never set.
     */
    public static final String NO_TRANSACTION = "NoTransaction";
    public static final String XA_TRANSACTION = "XATransaction";
    public static final String LOCAL_TRANSACTION = "LocalTransaction";

    // jrun proprietary, each element holds a managed connection factory metadata object
    public transient Map  managedConnectionFactoryInstanceMap;

    public ResourceadapterMetaData() {}

    public Iterator getAuthenticationMechanisms()
    {
	return authenticationMechanismMetaData.iterator();
    }

    public Iterator getConfigProperties()
    {
	return configPropertyMetaData.iterator();
    }


    public String getConnectionFactoryImplClass()
    {
	return connectionfactoryImplClass;
    }
    public String getConnectionFactoryInterface()
    {
	return connectionfactoryInterface;
    }
    public String getConnectionImplClass()
    {
	return connectionImplClass;
    }
    public String getConnectionInterface()
    {
	return connectionInterface;
    }
    public String getManagedconnectionfactoryClass()
    {
	return managedconnectionfactoryClass;
    }

    /**
     * Looks up by exact JNDI name and returns null for an unknown name; it needs the map created
     * by setJRunMCFInstances.
     */
    public ManagedconnectionfactoryInstanceMetaData getManagedConnectionFactoryInstanceMetaData(String jndiName)
    {
	return (ManagedconnectionfactoryInstanceMetaData) managedConnectionFactoryInstanceMap.get(jndiName);
    }


    /**
     * Iterates the map's live values view in HashMap order, which need not match the order in
     * which the instances were supplied.
     */
    public Iterator getManagedConnectionFactoryInstanceMetaData()
    {
		return managedConnectionFactoryInstanceMap.values().iterator();
    }

    public Iterator getSecurityPermissionsMetaData()
    {
	return securityPermissionMetaData.iterator();
    }

    public String getTransactionSupport()
    {
	return transactionSupport;
    }

    public void init()
    {
	// Each supplied instance is initialised as it is; the default below is built only when the map
	// is empty, so supplying even one instance suppresses it.
	if ( ! managedConnectionFactoryInstanceMap.isEmpty() )
	    {
		Iterator iter = managedConnectionFactoryInstanceMap.values().iterator();
		while ( iter.hasNext() )
		    {
			ManagedconnectionfactoryInstanceMetaData mcfInstance =(ManagedconnectionfactoryInstanceMetaData) iter.next();
			mcfInstance.init();
		    }
	    } 
	else // create a default instance of this MCF
	    {
		ManagedconnectionfactoryInstanceMetaData mcfInstance = new ManagedconnectionfactoryInstanceMetaData();
		// The display name takes priority over the class name: with a null display name, the
		// default instance is named after the managed connection factory class.
		if ( displayName != null )
		    mcfInstance.setJNDIName ( displayName );
		else
		    mcfInstance.setJNDIName( managedconnectionfactoryClass );
		mcfInstance.setDefaultInstance( true );
		// The default is keyed by the same name it was given, so a lookup by that display name or
		// class name finds it.
		managedConnectionFactoryInstanceMap.put( mcfInstance.getJNDIName(), mcfInstance );
		mcfInstance.init();
	    }

    }


    /**
     * Each call replaces the map with a fresh one, dropping instances stored earlier; a null
     * metadata argument or a null iterator leaves the map empty, so init then creates the default
     * instance.
     */
    public void setJRunMCFInstances(JRunConnectionfactoryMetaData jrunConnectionfactoryMetaData, String dname)
    {

	this.displayName = dname;

	managedConnectionFactoryInstanceMap = new HashMap();

	if ( jrunConnectionfactoryMetaData != null )
	    {
		Iterator mcfIterator = jrunConnectionfactoryMetaData.getManagedConnectionFactoryInstances();

		if ( mcfIterator != null )
		    {
			while ( mcfIterator.hasNext() )
			    {
				ManagedconnectionfactoryInstanceMetaData managedconnectionfactoryInstanceMetaData =
				    (ManagedconnectionfactoryInstanceMetaData) mcfIterator.next();
				String jndiNameOfThisMCFInstance = managedconnectionfactoryInstanceMetaData.getJNDIName();
				// Instances that share a JNDI name overwrite one another, leaving only the last
				// one iterated.
				managedConnectionFactoryInstanceMap.put( jndiNameOfThisMCFInstance, managedconnectionfactoryInstanceMetaData );
			    }
		    }
	    } 
    }


    public boolean isReauthenticationSupport()
    {
	return reauthenticationSupport;
    }

    public void setConnectionFactoryImplClass(String cfImplClass)
    {
	connectionfactoryImplClass = cfImplClass;
    }
    public void setConnectionFactoryInterface(String cfInterface)
    {
	connectionfactoryInterface = cfInterface;
    }
    public void setConnectionImplClass(String connectionImpl)
    {
	connectionImplClass = connectionImpl;
    }

    public void setConnectionInterface(String connectionIntf)
    {
	connectionInterface = connectionIntf;
    }

    public void setManagedconnectionfactoryClass(String mcf)
    {
	managedconnectionfactoryClass = mcf;
    }

    public void setReauthenticationSupport(boolean reauthSupport)
    {
	reauthenticationSupport = reauthSupport;
    }
    public void setTransactionSupport(String txnSupport)
    {
	transactionSupport = txnSupport;
    }
}
