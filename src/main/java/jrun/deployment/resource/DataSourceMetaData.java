/*
 * Data-source pool settings with an added name property, kept in dbname.
 */
package jrun.deployment.resource;

import jrun.sql.pool.JDBCPoolMetaData;

public class DataSourceMetaData extends JDBCPoolMetaData
{
	private String dbname;
	
	public DataSourceMetaData()
	{
	}
	
	public String getName()
	{
		return dbname;
	}

	public void setName(String dbname)
	{
		this.dbname = dbname;
	}

}
