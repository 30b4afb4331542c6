package solberel.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import jrun.naming.JndiSecurityHelper;

import solberel.logger.LoggerService;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * <code>StoreManager</code> that allows for storing entities or collections
 * in a relational database. It is also responsible for loading entities
 * from the database.
 *
 */
public class JDBCStoreManager
    extends StoreManager
    implements Constants
{
  /*****************************************************************************
  Members
  *****************************************************************************/

  // The data sources indexed by JNDI name.
  public Map dataSources = new HashMap();

  // maps each method to an array of (update) statements
  protected Map stmts = new HashMap();

  /**
   * keyFactory and objClass stay null until initStoreManager runs. The execute methods dereference
   * them, so init or setMetaData must come first.
   */
  protected KeyFactory keyFactory = null;
  protected Class objClass;

  /*****************************************************************************
  Constructors
  *****************************************************************************/

  public JDBCStoreManager(ClassLoader loader)
  {
      this(loader, null);
  }

  public JDBCStoreManager(ClassLoader loader, JDBCMappingsMetaData metaData)
  {
      this(loader, metaData, null);
  }


  public JDBCStoreManager(ClassLoader loader, JDBCMappingsMetaData metaData, TypeMappingMetaData typeMappingMetaData)
  {
    super(loader, metaData);
    // May be null. It is passed unchanged to every JDBCStatement.
    this.typeMappingMetaData = typeMappingMetaData;
  }

  // Type mapping metadata passed to the statements
   private TypeMappingMetaData typeMappingMetaData;

  /*****************************************************************************
  StoreManager overrides
  *****************************************************************************/

    /**
     * Initialize StoreManager
     * @throws Exception
     */
    @Override
    public void init()
        throws Exception
    {
        // Order matters. initSQLStatements uses objClass from initStoreManager to default each
        // statement's object class, and initDataBase needs the statement groups to run deleteTable
        // and createTable.
        initStoreManager();
        initSQLStatements();
        initDataBase();
    }


  /**
     * Clean up, planned shutdown of StoreManager
     * @throws Exception
   */
   @Override
   public void destroy()
      throws Exception
   {
		try
		{
			// SQL errors while deleting the table are logged as warnings, so destroy completes.
			// Other exceptions still propagate.
			if(((JDBCMappingsMetaData)getMetaData()).shouldDeleteTable())
			{
				// If no "deleteTable" group exists, executeStatements throws a plain Exception.
				// That is not a SQLException, so it escapes this catch.
				executeStatements("deleteTable", null, null,
					null, null, null);
			}  // end of if ()
		}
		catch(SQLException e)
		{
			String message = RB.getString(this, "JDBCStoreManager.DeleteTableFailed");
			LoggerService.createDefaultLogger().logWarning(message + e.getMessage());
		}  // end of catch
           
     
   }  // end of destroy ()


	/**
     * Create a new row in the database.
     * It executes every SQL statement associated with a <create ..> tag
     */
    @Override
    public Object executeCreate(Object id, PersistentObject persistentObject,
      Method method, Object[] args)
        throws Exception
    {
      Object obj = persistentObject.getObject();

      int ret = executeStatements("create", obj, method, args, null, null);

      // A total update count of zero means no row was created. Null reports that to the caller
      // instead of throwing.
      if(ret == 0)
      {
        return null;
      }
      else
      {
        // if identity is expected but null create it
        if(id == null)
        {
          // With no id given, the key is derived from the object's fields after the create
          // statements have run.
          id = keyFactory.createKey(obj);
        }

        return id;
      }
    }

    /**
     * Store a row in the database.
     * It executes every SQL statement associated with a <store ..> tag
     */
    @Override
 	public void executeStore(Object key, PersistentObject persistentObject)
      throws Exception
    {
      Object obj = persistentObject.getObject();
      // Copies the key into the object's key fields so the store statements see the key values.
      keyFactory.setObjectFields(obj, key);
      executeStatements("store", obj, null, null, null, null);
    }

    /**
     * Load a row from the database.
     * i.e. executes every SQL statement associated with a <load ..> tag
     */
    @Override
    public void executeLoad(Object key, PersistentObject persistentObject)
       throws Exception
    {
      Object obj = persistentObject.getObject();
      // set fields involved in ids
      keyFactory.setObjectFields(obj, key);
      int updateCount = executeStatements("load", obj, null, null, null, null);

      // report the SQL of the first load statement
      if(updateCount < 1)
      {
        ArrayList list = (ArrayList)stmts.get("load");
        throw new LoadingException(((JDBCStatement)list.get(0)).getSQL());
      }
    }

    /**
     * Find an id within the instances of the entity for which the store
     * manager is responsible.
     * It executes sequentially every SQL statement associated
     * with a <findByPrimaryKey ..> tag and returns the last key found
     */
    @Override
    public Object executeFindByPrimaryKey(Object key, PersistentObject persistentObject)
      throws Exception
    {
      Object object = null;
      if(persistentObject == null)
      {
        // Without a persistent object, a new instance of the entity class carries the key fields.
        // This needs an accessible no-arg constructor.
        object = objClass.newInstance();
      }
      else
      {
        object = persistentObject.getObject();
      }

      // set fields involved in ids
      keyFactory.setObjectFields(object, key);
      Collection keys = new ArrayList();
      executeStatements("findByPrimaryKey", object, null, null, keys, keyFactory);

      // Only the last key collected is kept. For example, keys [k1, k2] give k2, and an empty
      // collection gives null (not found).
      Iterator iter = keys.iterator();
      Object foundKey = null;
      while(iter.hasNext())
      {
        foundKey = iter.next();
      }
      return foundKey;
    }

    /**
     * Find a collection of ids within the instances
     * of the entity for which the store manager is responsible.
     * It executes sequentially every SQL statement associated
     * with a <findBy name ..> tag
     */
    @Override
    public Collection executeFindBy(KeySelector selector, Collection keys,
  		PersistentObject persistentObject) throws Exception
    {
      Object object = null;
      if(persistentObject == null)
      {
        object = objClass.newInstance();
      }
      else
      {
        object = persistentObject.getObject();
      }

      Collection returnedKeys = new ArrayList();
      Object [] array = selector.getArgs();

   	  // The statement group is chosen by the selector's name. Keys go into a fresh list, which is
   	  // returned even when empty.
   	  executeStatements(selector.getName(), object,
  			selector.getMethod(), selector.getArgs(), returnedKeys, keyFactory);

      return returnedKeys;
    }

    /**
     * Remove a row from the database.
     * It executes every SQL statement associated with a <remove ..> tag
     */
    @Override
    public void executeRemove(Object key, PersistentObject persistentObject,
  		Method method, Object[] args)
        throws Exception
    {
      Object object = null;
      if(persistentObject == null)
      {
        object = objClass.newInstance();
      }
      else
      {
        object = persistentObject.getObject();
      }

      // set fields involved in ids
      keyFactory.setObjectFields(object, key);
      int updateCount = executeStatements("remove", object, method, args,
           null, null);

      // Zero rows removed is reported as a failure.
      if(updateCount < 1)
      {
        throw new RemovalException();
      }
    }


  /** Deletes and creates the table as the metadata requests.
  *
  */
   public void initDataBase() throws Exception
   {
   	  // delete old table
      try
      {
      	// Delete runs before create, so with both flags set the table is rebuilt on every init. A
      	// delete failure is only a warning, so a missing table does not block creation.
      	if(((JDBCMappingsMetaData)getMetaData()).shouldDeleteTable())
      	{
				executeStatements("deleteTable", null, null,
          null, null, null);
      	}
      }
      catch(SQLException e)
      {
			String message = RB.getString(this, "JDBCStoreManager.DeleteTableFailed");
			LoggerService.createDefaultLogger().logWarning(message + e.getMessage());
      }

      // create table
      try
      {
      	if(((JDBCMappingsMetaData)getMetaData()).shouldCreateTable())
      	{
      		executeStatements("createTable", null, null, null,
             null, null);
      	}
      }
      catch(SQLException e)
      {
        // Unlike the delete branch, the exception itself is passed to the logger.
        String message = RB.getString(this, "JDBCStoreManager.CreateTableFailed");
				LoggerService.createDefaultLogger().logWarning(message, e);
      }
   }


    /*************************************************************************
    Protected Methods
    **********************************************************************/
    /**
     * Sets the metadata and initializes the store manager with it.
     * @throws Exception
     */
    @Override
    public void setMetaData(StoreManagerMetaData metaData) throws Exception
    {
        super.setMetaData(metaData);
        // Setting metadata reruns the whole init, including the deleteTable and createTable
        // statements when their flags are set.
        init();
    }


  	/**
     * Loads the object and primary key classes, computes the persistent
     * fields and creates the key factory.
     * @throws Exception
     */
    protected void initStoreManager()
        throws ClassNotFoundException, Exception
    {
    JDBCMappingsMetaData jdbcMappingsMetaData = (JDBCMappingsMetaData) getMetaData();
		Class pkClass = null;

		String objClassName = jdbcMappingsMetaData.getObjectClass();
		// Throws ClassNotFoundException if the loader cannot see the named entity class.
		objClass = loader.loadClass(objClassName);

    String pkClassName = jdbcMappingsMetaData.getPrimaryKeyClass();
    // The primary key class is optional. pkClass stays null when none is named and is passed to
    // KeyFactory that way.
    if(pkClassName != null)
    {
		pkClass = loader.loadClass(pkClassName);
	}
		// compute object fields
		FieldManager.getPersistentFields(objClass,
			jdbcMappingsMetaData.getPersistentFields(), null, null);
      // compute keyFactory
      keyFactory = new KeyFactory(pkClass,
      jdbcMappingsMetaData.getPersistentFields(), jdbcMappingsMetaData.getPrimaryKeyField());
   }


  	/**
     * Creates the SQL statements for every JDBC mapping.
     * @throws Exception
     */
    protected void initSQLStatements()  throws Exception
    {
      Iterator iter = ((JDBCMappingsMetaData) getMetaData()).getJDBCMappings();
      while(iter.hasNext())
      {
        JDBCMappingMetaData jdbcMappingMetaData = (JDBCMappingMetaData) iter.next();
        String method = jdbcMappingMetaData.getName();
        Iterator statements = jdbcMappingMetaData.getStatements();
        if (Trace.persistence) Trace.trace(" Creating statement for method " + method);

		// One entry per mapping name. A later mapping with the same name replaces the earlier
		// group.
		stmts.put(method, createSQLStatements(statements));
      }
	}

	/** ensures the data source jndi names are in place and creates the statements.
	*/
	protected ArrayList createSQLStatements(Iterator iterator) throws Exception
	{
	    ArrayList sqlStatements = new ArrayList();

		// One JNDI context serves every lookup in this batch.
		Context initialContext = JndiSecurityHelper.getInitialContext(null);

	    // Processes every statement
	    while(iterator.hasNext())
	    {
	        StatementMetaData statementMetaData =
	            (StatementMetaData) iterator.next();

	        // Checks if the statement is associated with
	        // a data source explicitly or not.
	        String dataSourceJNDIName = statementMetaData.getSource();
	        // Statements with no explicit source are bound to the default data source. The name is
	        // written back so executeStatements finds it through getSource().
	        if(dataSourceJNDIName == null)
	        {
	            // uses default data source.
	            dataSourceJNDIName =
	            	((JDBCMappingsMetaData)getMetaData()).getDataSourceName();
	            statementMetaData.setSource(dataSourceJNDIName);
	        }

		    try
		    {
	    		// Each JNDI name is looked up once and cached in dataSources for all groups. A
	    		// naming failure aborts init with a message naming the source.
	    		if(dataSources.get(dataSourceJNDIName) == null)
	    		{
	        		dataSources.put(dataSourceJNDIName,
	           		initialContext.lookup(dataSourceJNDIName));
	    		}
     	}
     	catch(NamingException e)
     	{
        	 String message = RB.getString(this,
            	"JDBCStoreManager.LookupFailed", dataSourceJNDIName);
        	throw new Exception(message);
    		}


			// Default the object class to the class that this store managers works with
   		if(statementMetaData.getObjectClass() == null)
   		{
      		// Statements that name no object class bind to the entity class loaded in
      		// initStoreManager.
      		statementMetaData.setObjectClass(objClass);
   		}

			sqlStatements.add(new JDBCStatement(statementMetaData, typeMappingMetaData));
		}

		return sqlStatements;
	}



  	/**
     * Execute a group of statements associated with a given method.
     * @return the sum of the update counts of the statements.
     * @throws Exception
     */
    protected int executeStatements(
      String methodName, Object object, Method method, Object[] params,
      Collection keys, KeyFactory factory)
      throws Exception
    {
      int updateCount = 0;
      // An unknown group name throws rather than returning 0. A group with no statements returns
      // 0.
      ArrayList list = (ArrayList)stmts.get(methodName);
      if (list != null)
      {
        Iterator iter = list.iterator();
        while(iter.hasNext())
        {
          JDBCStatement stmt = (JDBCStatement) iter.next();
          DataSource dataSource = (DataSource)dataSources.get(stmt.getSource());
          Connection con = null;
		   // Each statement takes its own connection from its data source. The connection is
		   // closed in finally even when execute throws.
		   try
		   {
			   con = dataSource.getConnection();
			   JDBCStatementArguments args = new JDBCStatementArguments();

            args.object = object;
            args.params = params;
            args.keys = keys;
            args.keyFactory = keyFactory;
            args.methodName = methodName;
				args.connection = con;
            // Counts are summed across the group, for example 1 + 0 + 2 = 3. Callers treat any
            // total below 1 as no row.
            updateCount += stmt.execute(args);
				
		   }
         finally
		   {
         	// make sure we close that connection!
             if (con != null && !con.isClosed())
   			  {
             		 con.close();
               }
		   } //end of finally  
        }
      	return updateCount;
		}
		else
		{
         String message = RB.getString(this,
            "JDBCStoreManager.MissingStatements", methodName);
			throw new Exception(message);
      }
      
    }

    /********************************************* AIDES */


    /**
     * returns an String containing the object's fields
    */
    protected String objToString(Object obj) throws Exception
    {
      // Builds one "name = value" line per persistent field.
      Field [] fields = FieldManager.getPersistentFields(obj.getClass(), null);

      String output = new String("OBJECT Persistent fields \n");
      for(int i = 0; i < fields.length; i++)
      {
        String name = fields[i].getName();
        Object value = fields[i].get(obj);
        output += name + " = " + value;
        output += "\n";
      }
      return output;
    }

}
