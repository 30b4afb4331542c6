/*
 * Holds the vendor descriptor read from an XML resource, giving access to the JDBC driver mappings
 * and type mappings and looking up a vendor's ODB name. createJRunDBMetaData finds the descriptor
 * on the system class path and passes its URL to importXML on a new instance. The static
 * vendor-name helpers resolve a data source by JNDI name, open a connection, and read the trimmed
 * database product name from its metadata.
 */
package solberel.persistence;

import java.io.FileNotFoundException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.naming.Context;
import javax.sql.DataSource;

import jrun.naming.JndiSecurityHelper;

import solberel.util.RB;
import solberel.xml.XMLMetaData;

public class JRunDBMetaData extends XMLMetaData
{
   private static final String EXTERNAL_VENDORS_XML = "jdbc-vendors.xml";
   private static final String INTERNAL_VENDORS_XML = "solberel/persistence/jdbc-vendors.xml";
  
   private JDBCDriversMetaData jdbcDriversMetaData;
   private TypeMappingsMetaData typeMappingsMetaData;
   
   protected JRunDBMetaData()
   {
      addAcronym("JDBC");
   }

	public JDBCDriversMetaData getJDBCDriversMetaData(){ return jdbcDriversMetaData;}

	/** Returns the JRun ODB name for the given vendor.
	*/
	public String getODBName(String vendor)
	{
		DriverMappingMetaData driverMappingMetaData = jdbcDriversMetaData.getDriverMappingByVendor(vendor);
		if( driverMappingMetaData == null)
		{
         String message = RB.getString(this,
            "JRunDBMetaData.MissingVendor", vendor);
			throw new RuntimeException(message);
		}

		return driverMappingMetaData.getJRunODBName();
	}

	public TypeMappingsMetaData getTypeMappingsMetaData()
	{
	 return typeMappingsMetaData;
	}
	
	public static JRunDBMetaData createJRunDBMetaData() throws Exception
	{
   	 // The root-level name is tried first, so a copy there is used before the one under the
   	 // package path; FileNotFoundException, naming the root-level file, is thrown only when
   	 // neither resolves.
   	 URL descriptorURL = ClassLoader.getSystemResource(EXTERNAL_VENDORS_XML);

		if( descriptorURL == null)
		{
			descriptorURL = ClassLoader.getSystemResource(INTERNAL_VENDORS_XML);
	 		if( descriptorURL == null)
	     		throw new FileNotFoundException(EXTERNAL_VENDORS_XML);
	 	}

		JRunDBMetaData  jrunDBMetaData = new JRunDBMetaData();
		jrunDBMetaData.importXML(descriptorURL);
	
	  return jrunDBMetaData;
	}


   public static String getDataSourceVendorName(String dataSourceName)
    throws Exception
   {
		Context initialContext = JndiSecurityHelper.getInitialContext(null);
		DataSource ds = (DataSource) initialContext.lookup(dataSourceName);
		return getDataSourceVendorName(ds);
	}

	public static String getDataSourceVendorName(DataSource dataSource)
		throws Exception
	{
		String vendor = null;
		Connection con = null;
      try 
      {
         con = dataSource.getConnection();
		   return vendor = getConnectionVendorName(con);
		} 
		finally 
		{
         // The connection is closed even when reading the vendor fails, and the product name is
         // returned only after this block runs.
         if (con != null && !con.isClosed()) 
         {
        			con.close();
			}
      }		
	}

	public static String getConnectionVendorName(Connection con)
		throws Exception 
	{
		String vendor = null;
      if(con != null)
      {
		   DatabaseMetaData dbMeta = con.getMetaData();
		   vendor = dbMeta.getDatabaseProductName().trim();  // e.g. HypersonicSQL
      }		
      return vendor;
	}
}
