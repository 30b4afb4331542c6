package solberel.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.naming.JndiSecurityHelper;

import solberel.logger.LoggerService;
import solberel.util.ClassUtil;
import solberel.util.ObjectUtil;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * This class is a StoreManager. This implementation persists JRunBeans using
 * JDBC.
 *
 * The SQL statements for all persistence methods are built from the
 * JDBC mappings in the metadata passed in.
 */
public class CMP20JDBCStoreManager extends StoreManager implements Constants
{
  /**
   * Cache of all data sources used by this store manager. Keys are
   * jndi names, data sources are the values.
   */
  public Map dataSources = new HashMap();

  /**
   * Store meta data for this store manager
   */
  protected CMP20JDBCStoreManagerMetaData metaData;
  /**
   * Taken from metaData in initStoreManager; it stays null until init has run, which destroy
   * checks before it drops tables.
   */
  protected JDBCMappingsMetaData jdbcMappingsMetaData;

  /**
   * Holds a list of JDBCStatement objects. The statements are
   * keyed off the respective jrun bean's methods.
   */
  protected Map cmrStmts = new HashMap();

  /**
   * Holds the JDBCStatement lists of the bean's own methods, keyed by method name.
   */
  protected Map stmts = new HashMap();
  
  /**
   * This class generates primary keys.
   */
  protected KeyFactory keyFactory = null;
  
  /**
   * Key factories of related beans, keyed by abstract schema name and filled by initKeyFactories;
   * finders and CMR loads pick one by the type they return.
   */
  protected Map keyFactories = new HashMap();

  /**
   * This class is the object that this store manager manages.
   */
  protected Class objClass;
  
  //
  // Constructors
  //

  public CMP20JDBCStoreManager(ClassLoader loader)
  {
    // Leaves metaData unset; setMetaData must be called before any execute method, and setMetaData
    // runs init.
    super(loader);
  }

  public CMP20JDBCStoreManager(ClassLoader loader, StoreManagerMetaData metaData)
  {
    super(loader, metaData);
    this.metaData = (CMP20JDBCStoreManagerMetaData) metaData;
  }

  /**
   * Each step needs the previous one: statements are built from the mappings read by
   * initStoreManager, and initDataBase runs the built deleteTable and createTable statements.
   */
  @Override
  public void init() throws Exception
  {
    // Init class fields
    initStoreManager();

    // Create SQL statements
    initSQLStatements();

    // Initialize database ( create/delete tables, etc )
    initDataBase();
    initKeyFactories();
  }

  /**
   * Destroys resources used by this SM.
   */
  @Override
  public void destroy() throws Exception
  {
    // drop tables
    try
    {
      // Null when init never ran, in which case no table statements exist.
      if (jdbcMappingsMetaData != null)
      {
        if(jdbcMappingsMetaData.shouldDeleteTable())
        {
          // do this first in order to drop relationship table first, so we don't
          // run into constraint problems (primary key dropped while one of the tables
          // still references it).

          // Process all cmr statements for the deleteTable operation
          executeCMRStatements("deleteTable", null);

          // drop entity table
          List list = (List) stmts.get("deleteTable");

          executeStatements("deleteTable", list);
        }
      }
    }
    catch(SQLException e)
    {
      // A failed drop is only logged, so destroy does not throw on SQL errors; other exceptions
      // still propagate.
      String errMsg = RB.getString(this, "JDBCStoreManager.DeleteTableFailed");
      LoggerService.createDefaultLogger().logWarning(errMsg + e.getMessage());
    }
  }

  /**
   * This method is called by a JRunBeanContainer and executes the necessary
   * logic to create a JRunBean.
   *
   */
  @Override
  public Object executeCreate(Object key, PersistentObject poj, Method method, Object[] methodArgs)
    throws Exception
  {
    Object obj = poj.getObject();

    // Execute one or more JDBCStatement objects
    List list = (List) stmts.get("create");

    int ret = executeStatements("create", list, obj, method, methodArgs);
    // An update count of zero means no row was written; null is returned and no CMR statements
    // run.
    if (ret == 0) return null;

    // Relationship statements run only after the entity row was written.
    executeCMRStatements("create", obj);

    // This should create a pkey for us
    if (key == null)
    {
        // Only when the caller passed no key; the key is built from the fields of the object just
        // inserted.
        key = keyFactory.createKey(obj);
    }

    return key;
  }


  /**
   * This method stores the object in the database.
   */
  @Override
  public void executeStore(Object key, PersistentObject poj)
    throws Exception
  {
    Object obj = poj.getObject();

    // Set poj.object fields based on pkey
    keyFactory.setObjectFields(obj, key);

    // Execute one or more JDBCStatement objects
    List list = (List) stmts.get("store");

    // The entity row is stored before the relationship statements run with the same object.
    executeStatements("store", list , obj);

    executeCMRStatements("store", obj);
  }

  /**
   * This method is called by a JRunBeanContainer and executes the necessary
   * logic to load a JRunBean.
   *
   */
  @Override
  public void executeLoad(Object key, PersistentObject poj)
    throws Exception
  {
    Object obj = poj.getObject();
    
    // Set poj.object fields based on pkey
    keyFactory.setObjectFields(obj, key);

    // get the list of JDBCStatement objects
    List list = (List) stmts.get("load");

    // execute statements and if there is an error, let the exception
    // bubble up and out of this method.
    int updateCount = executeStatements("load", list, obj);

    // CMR statements run before the update count is checked, so relationship loading is attempted
    // even when the entity row is missing.
    executeCMRStatements("load", obj);

    // If we got no updates, throw a LoadingException
    if (updateCount < 1) throw new LoadingException();
  }

  
  @Override
  public Object executeFindByPrimaryKey(Object key, PersistentObject poj) throws Exception
  {
    Object object = null;
    // Without a persistent object, a fresh bean instance only carries the key fields into the
    // query.
    if (poj == null)
    {
      object = objClass.newInstance();
    }
    else
    {
      // Get poj.getObject
      object = poj.getObject();
    }
    // Set poj.object fields based on pkey
    keyFactory.setObjectFields(object, key);
    
    Collection keys = new java.util.ArrayList();
    
    // get the List containing JDBCStatement objects
    List list = (List)stmts.get("findByPrimaryKey");
    
    JDBCStatementArguments args = new JDBCStatementArguments();
    args.object = object;
    args.keys = keys;
    args.keyFactory = this.keyFactory;
    args.methodName = "findByPrimaryKey";
    
    // execute statements and if there is an error, let the exception
    // bubble up and out of this method.
    executeStatements(list,false, args);
    
    // Only the last collected key is returned; the result is null when no row matched.
    Iterator iter = keys.iterator();
    Object foundKey = null;
    while (iter.hasNext())
    {
      foundKey = iter.next();
    }
    
    return foundKey;
  }



  @Override
  public Collection executeFindBy(KeySelector keySelector, Collection keys, PersistentObject persistentObject) throws Exception
  {
    String name = keySelector.getName();
    keySelector.getMethod();
    Object[] params = keySelector.getArgs();

    Collection returnedKeys = new java.util.ArrayList();
    
    String queryReturnType = metaData.getQueryReturnType(name);
    // get the List containing JDBCStatement objects
    List list = (List)stmts.get(name);
    // Null when the query returns a type that is not a referenced bean, such as a primitive.
    KeyFactory keyFactory = (KeyFactory)keyFactories.get(queryReturnType);
    
    JDBCStatementArguments args = new JDBCStatementArguments();
    
    // Primitive return types are loaded through the thread's context class loader and handed to
    // the statements; other types leave returnType null.
    if (ClassUtil.isJavaPrimitive(queryReturnType))
    {
      args.returnType = Thread.currentThread().getContextClassLoader().loadClass(queryReturnType);
    }
    
    if (persistentObject != null)
    {
      args.object = persistentObject.getObject();
    }
    
    // determine object class
    Class objectType = objClass;
    // A related bean's class is used only when the query returns a type other than this bean's own
    // abstract schema; otherwise objClass is used.
    if (keyFactory != null  && !queryReturnType.equals(metaData.getAbstractSchemaName()))
    {
      objectType = keyFactory.getObjectType();
    }
    
    // The caller's object is reused only when its class matches; otherwise a new instance of the
    // right type receives the row.
    if (args.object != null && !args.object.getClass().equals(objectType))
    {
      args.object = objectType.newInstance();
    }
    else if (args.object == null)
    {
      args.object = objectType.newInstance();
    }

    args.params = params;
    args.keys = returnedKeys;
    args.keyFactory = keyFactory;
    args.methodName = name;
    
    // execute statements and if there is an error, let the exception
    // bubble up and out of this method.
    executeStatements(list, false, args);
    
    // Empty when nothing matched, never null.
    return returnedKeys;
  }

  /**
   * Handles the remove method
   */
  @Override
  public void executeRemove(Object key, PersistentObject poj, Method method, Object[] methodArgs)
    throws Exception
  {
    Object object = null;
    if (poj == null)
    {
      object = objClass.newInstance();
    }
    else
    {
      object = poj.getObject();
    }

    // Set poj.object fields based on pkey
    keyFactory.setObjectFields(object, key);

    // Relationship statements run while the entity row still exists, the reverse of the order in
    // create.
    executeCMRStatements("remove", object);

    // get the List of JDBCStatements
    List list = (List) stmts.get("remove");

    // execute statements and if there is an error, let the exception
    // bubble up and out of this method.
    int updateCount = executeStatements("remove", list, object, method, methodArgs);

    // If we got no updates, throw a RemovalException
    if (updateCount < 1) throw new RemovalException();
  }

  /**
   * Handles creation and deletion of entity tables
   */
  public void initDataBase()
    throws Exception
  {
    try
    {
      // The drop order matches destroy: relationship tables first, then the entity table.
      if (jdbcMappingsMetaData.shouldDeleteTable())
      {
        // do this first in order to drop relationship table first, so we don't
        // run into constraint problems (primary key dropped while one of the tables
        // still references it).

        // Process all cmr statements for the deleteTable operation
        executeCMRStatements("deleteTable", null);

        // drop entity table
        List list = (List) stmts.get("deleteTable");
        executeStatements("deleteTable", list);
      }
    }
    catch(SQLException e)
    {
      String errMsg = RB.getString(this, "JDBCStoreManager.DeleteTableFailed");
      LoggerService.createDefaultLogger().logWarning(errMsg + e.getMessage());
    }

    try
    {
      // The entity table is created before the relationship table, the reverse of the drop order.
      if (jdbcMappingsMetaData.shouldCreateTable())
      {
        // create entity table
        List list = (List) stmts.get("createTable");
        executeStatements("createTable",list);

        // create relationship table
        executeCMRStatements("createTable", null);
      }
    }
    catch(SQLException e)
    {
      // A failed create is only logged, so init goes on to build the key factories.
      String message = RB.getString(this, "JDBCStoreManager.CreateTableFailed");
      LoggerService.createDefaultLogger().logWarning(message + e.getMessage());
    }
  }

  //
  // Methods overrides
  //
  @Override
  public void setMetaData(StoreManagerMetaData metaData)
    throws Exception
  {
    // The base class gets the same metadata first; init then rebuilds statements, tables and key
    // factories, so each call can drop and recreate tables if the mappings ask for it.
    super.setMetaData(metaData);
    this.metaData = (CMP20JDBCStoreManagerMetaData) metaData;
    init();
  }

  //
  // Protected Methods
  //

  /**
   * Gets info necessary for this class from ejb meta data
   */
  protected void initStoreManager() throws ClassNotFoundException, Exception
  {
    Class pkClass = null;
    jdbcMappingsMetaData = metaData.getJdbcMappingsMetaData();
    objClass = metaData.getJrunBeanClass();
    String pkClassName = jdbcMappingsMetaData.getPrimaryKeyClass();
    // With no primary key class name, pkClass stays null for the KeyFactory.
    if (pkClassName != null)
    {
      // java.lang.Object marks an unknown primary key class; such keys are Integers.
      if (pkClassName.equals("java.lang.Object"))
      {
        // unknown primary key class is mapped to an Integer
        pkClass = Integer.class;
      }
      else
      {
        pkClass = loader.loadClass(pkClassName);
      }
    }

    FieldManager.getPersistentFields(objClass, jdbcMappingsMetaData.getPersistentFields(), null, null);
    keyFactory = new KeyFactory(pkClass, jdbcMappingsMetaData.getPersistentFields(), jdbcMappingsMetaData.getPrimaryKeyField());
  }

  /**
   * Creates a set of JDBCStatements used when executing the persistence
   * methods such as create and store.
   */
  protected void initSQLStatements() throws Exception
  {
    Iterator iter = jdbcMappingsMetaData.getJDBCMappings();
    while (iter.hasNext())
    {
      JDBCMappingMetaData jdbcMappingMetaData = (JDBCMappingMetaData)iter.next();
      // The mapping name is the key the execute methods use, for example "create", "load",
      // "deleteTable" or a finder's method name.
      String method = jdbcMappingMetaData.getName();

      // Handle statements
      Iterator statements = jdbcMappingMetaData.getStatements();

      if (Trace.persistence)
        Trace.trace(" Creating statement for method " + method);

      // A later mapping with the same name replaces the earlier list.
      stmts.put(method, createSQLStatements(statements));

      // Handle cmr statements
      Map cmrs = new HashMap();
      // Every mapped method gets a CMR map, empty if it has none. executeCMRStatements expects a
      // map for each method name it is given.
      Iterator cmrStatements = jdbcMappingMetaData.getCMRStatements();
      while (cmrStatements.hasNext())
      {
        CMRStatementMetaData meta = (CMRStatementMetaData) cmrStatements.next();
        List statementList = createSQLStatements(meta.getStatements());
        cmrs.put(meta.getName(), statementList);
      }
      cmrStmts.put(method, cmrs);
    }
  }

  /**
   * Creates a list of JDBCStatement instances
   */
  protected ArrayList createSQLStatements(Iterator iterator) throws Exception
  {
    ArrayList statementList = new ArrayList();
    // Create a context to get data sources
    Context ctx = JndiSecurityHelper.getInitialContext(null);

    while (iterator.hasNext())
    {
      // Get the next statement in the list
      StatementMetaData statement = (StatementMetaData) iterator.next();
      // Find Data source associated with this Statement. A null source
      // falls back to the default data source of the metadata
      String sourceName = statement.getSource();
      // The default source is written back so that executeStatements later finds the same cached
      // data source under this name.
      if (sourceName == null)
      {
        sourceName = metaData.getDataSourceName();
        statement.setSource(sourceName);
      }

      // The dataSources Map holds all data sources used
      // by this SM. Null is acceptable as the key.

      // If we haven't cached it, look it up and cache it
      try
      {
        // Each name is looked up only once; a failed lookup becomes a plain Exception whose
        // localized message names the source.
        if (dataSources.get(sourceName) == null)
        {
          dataSources.put(sourceName, ctx.lookup(sourceName));
        }
      }
      catch (NamingException e)
      {
        String msg = RB.getString(this, "JDBCStoreManager.LookupFailed", sourceName);
        throw new Exception(msg);
      }

      // Default to the class managed by this store manager
      if (statement.getObjectClass() == null)
      {
        statement.setObjectClass(objClass);
      }
      JDBCStatement jdbcStatement = new JDBCStatement(statement);
      statementList.add(jdbcStatement);
    }

    return statementList;
  }

  /**
   * Unfolds and executes a list of JDBCStatement objects.
   */
  protected int executeStatements(String methodName, List stmtList)
    throws Exception
  {
    // Create JDBCStatementArguments
    JDBCStatementArguments statementArguments = new JDBCStatementArguments();
    statementArguments.methodName = methodName;

    // Table statements never run in collection mode.
    return executeStatements(stmtList, false, statementArguments);
  }

  /**
   * Unfolds and executes a list of JDBCStatement objects.
   */
  protected int executeStatements(String methodName, List stmtList, Object obj)
    throws Exception
  {
    return executeStatements(methodName, stmtList, obj, null, null);
  }

  /**
   * Unfolds and executes a list of JDBCStatement objects.
   */
  protected int executeStatements(String methodName, List stmtList, Object obj, Method method, Object[] methodArgs)
    throws Exception
  {
    // Create JDBCStatementArguments
    JDBCStatementArguments statementArguments = new JDBCStatementArguments();
    statementArguments.methodName = methodName;
    statementArguments.object = obj;
    statementArguments.method = method;
    statementArguments.params = methodArgs;

    return executeStatements(stmtList, false, statementArguments);
  }

  /**
   * Unfolds and executes a list of JDBCStatement objects.
   */
  protected int executeStatements(List stmtList, boolean isCollection, JDBCStatementArguments args)
    throws Exception
  {
    // Sum of all statement counts; it is 0 for a null or empty list, which callers treat as no row
    // affected.
    int updateCount = 0;
    if (stmtList != null)
    {
      Iterator iter = stmtList.iterator();
      while (iter.hasNext())
      {
        // Get the next statement to execute
        JDBCStatement jdbcStatement = (JDBCStatement) iter.next();

        // Get datasource
        DataSource dataSource = (DataSource) dataSources.get(jdbcStatement.getSource());
        Connection con = null;
        try
        {
          // Get connection from pool
          con = dataSource.getConnection();
          // Every statement gets its own connection, closed in finally even when execute throws; a
          // failing statement stops the rest of the list.
          args.connection = con;

          // Hint to JDBCStatement that it is dealing with collection members
          jdbcStatement.setCollection(isCollection);
          // Execute statement
          updateCount += jdbcStatement.execute(args);
        }
        finally
        {
          // Returns connection to pool
          if (con != null && !con.isClosed()) con.close();
        }
      }
    }
    return updateCount;
  }

  protected void executeCMRStatements(String methodName, Object object)
    throws Exception
  {
    KeyFactory foreignKeyFactory = null;

    // cmrStmts is a Map of maps, key'd off the jrun bean methods
    Map cmrs = (Map) cmrStmts.get(methodName);
    // Precondition: methodName is a mapping name, because only mapped names have a CMR map.
    Iterator cmrNames = cmrs.keySet().iterator();

    // for each cmr field, list statements to execute
    while (cmrNames.hasNext())
    {
      String name = (String) cmrNames.next();

      CMRPersistentFieldMetaData cmrField = metaData.getCMRFieldMetaData(name);

      List cmrStatementList = (List) cmrs.get(name);

      // Always create a collection for cmr fields that return a collection
      if (object != null && cmrField.isMany())
      {
        // Table statements pass a null object and skip this step.
        Collection col = (Collection)ObjectUtil.getValue(object, name);
        // A null many-valued field gets an empty list, so the statements and the clear on load
        // have a collection to use.
        if (col == null) 
        { 
          col = new ArrayList();
          ObjectUtil.setValue(object, name, Collection.class, col);
        }
      }

      // When we load the object, first clean out old collection
      if (methodName.equals("load"))
      {
        // On load, CMR statements use the related bean's key factory when one exists for its
        // schema.
        foreignKeyFactory = (KeyFactory)keyFactories.get(cmrField.getRelatedObjectMetaData().getAbstractSchemaName());

        if (cmrField.isMany())
        {
          // Load needs a non-null object. The collection is emptied so reloaded keys replace the
          // old ones rather than adding to them.
          Collection col = (Collection)ObjectUtil.getValue(object, name);
          col.clear();
        }
      }
      
      // Create JDBCStatementArguments
      JDBCStatementArguments args = new JDBCStatementArguments();
      args.object = object;
      
      // Use foreign key factory if one is found, otherwise use object's key factory
      if (foreignKeyFactory == null)
      {
        args.keyFactory = keyFactory;
      }
      else
      {
        args.keyFactory = foreignKeyFactory;
      }
      
      args.methodName = methodName;
      // The whole CMR map for this method is passed as exclude.
      args.exclude = cmrs;

      // isMany tells the statements they are filling a collection.
      executeStatements(cmrStatementList, cmrField.isMany(), args);
    }
  }

  /**
   * Returns a String containing the field name and field value of the
   * persistent fields of the object passed in.
   */
  protected String objToString(Object obj)
    throws Exception
  {
    // Get the persistent (public) fields of this JRunBean
    Field[] fields = FieldManager.getPersistentFields(obj.getClass(), null);

    // Write out each field name and value
    String output = new String( "OBJECT Persistent fields \n" );
    for (int i = 0; i < fields.length; i++)
    {
      String name = fields[i].getName();
      Object value = fields[i].get(obj);
      output += name + " = " + value;
      output += "\n";
    }

    return output;
  }
  
  /**
   * Builds store metadata for one CMP 2.0 entity. The object must be an EntityMetaData; related
   * beans and CMR fields are resolved from the same ejb-jar.
   */
  public static StoreManagerMetaData createMetaData(Object object) throws Exception
  {
    EntityMetaData beanMetaData = (EntityMetaData)object;

    CMP20JDBCStoreManagerMetaData metaData = new CMP20JDBCStoreManagerMetaData();
    
    metaData.setBeanMetaData(beanMetaData);
    jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData)beanMetaData.getJRunMetaData();
    // Runs before initEJBQL below, which registers each query's SQL with this same JRun metadata.
    jrunEntityMetaData.initJDBCMappings();
    
    
    
    // Copied so that a primary key field can be appended without changing the bean's own CMP field
    // list.
    List persistentFields = new ArrayList(beanMetaData.getCMPFieldList());
    List primaryKeyFields = new ArrayList();
    
    // Single-field key: only the first of the primary key fields is used.
    if (beanMetaData.getPrimKeyField() != null)
    {
      PersistentField primaryKeyField = (PersistentField)beanMetaData.getPrimaryKeyFields().next();
      
      metaData.setPrimaryKeyField(primaryKeyField);
      // With an unknown key class, the key field is not a declared CMP field, so it is appended to
      // be persisted.
      if (beanMetaData.isPrimaryKeyClassUnknown())
      {
        persistentFields.add(primaryKeyField);
      }
      
      primaryKeyFields.add(primaryKeyField);
    }
    else
    {
      // Compound key: all key fields are kept and no single primary key field is set.
      Iterator iter = beanMetaData.getPrimaryKeyFields();
      while (iter.hasNext())
      {
        PersistentField pField = (PersistentField)iter.next();
        primaryKeyFields.add(pField);
      }
    }
    
    metaData.setPersistentFields(persistentFields);
    metaData.setPrimaryKeyFields(primaryKeyFields);
    
    // Needs the bean metadata set above.
    metaData.initEJBQL();
    
    // setup a list of related meta data objects
    Iterator iter = beanMetaData.getEjbJarCmp20Beans().iterator();
    // Every CMP 2.0 bean of the jar is registered under its abstract schema name; CMR fields and
    // key factories look them up by that name.
    while (iter.hasNext())
    {
      EntityMetaData ejbMetaData = (EntityMetaData)iter.next();
      CMP20JDBCStoreManagerMetaData md = new CMP20JDBCStoreManagerMetaData();
      if (ejbMetaData.getPrimKeyField() != null)
      {
        // Related metadata carries only the single key field, never a compound key list.
        md.setPrimaryKeyField((PersistentField)ejbMetaData.getPrimaryKeyFields().next());
      }
      
      md.setBeanMetaData(ejbMetaData);
      md.setPersistentFields(ejbMetaData.getCMPFieldList());
      
      metaData.getReferencedObjects().put(ejbMetaData.getAbstractSchemaName(), md);
    }
    
    // setup cmrField list
    Map cmrFields = new HashMap();
    Iterator iter1 = beanMetaData.getCmrFieldRoles().iterator();
    while (iter1.hasNext())
    {
      CMRPersistentFieldMetaData cmrField = new CMRPersistentFieldMetaData();
      EJBRelationshipRoleMetaData role = (EJBRelationshipRoleMetaData)iter1.next();
      
      String name = role.getCMRFieldMetaData().getCMRFieldName();
      cmrField.setName(name);
      cmrField.setRelationshipName(role.getEJBRelationshipRoleName());
      
      // add reference
      EntityMetaData partnerMetaData = role.getPartner().getOwner();
      // Null when the partner is not among the registered beans.
      cmrField.setRelatedObjectMetaData((CMP20JDBCStoreManagerMetaData)metaData.getReferencedObjects().get(partnerMetaData.getAbstractSchemaName()));
      
      // A cmr-field-type is given only for collection-valued fields, so its presence marks the
      // field as many-valued.
      if (role.getCMRFieldMetaData().getCMRFieldType() != null)
      {
        cmrField.setMany(true);
      }
      
      cmrField.setField(ClassUtil.getField(beanMetaData.getBeanClass(), name));
      
      cmrFields.put(name, cmrField);
    }
    
    metaData.setCMRFields(cmrFields);
    // createSQLStatements uses this for statements that name no source.
    metaData.setDataSourceName(beanMetaData.getDefaultDataSource());
    
    return metaData;
  }
  
  /**
   * A null class name leaves pkClass null; otherwise the class is loaded through the store
   * manager's loader.
   */
  private KeyFactory getKeyFactory(CMP20JDBCStoreManagerMetaData metaData) throws ClassNotFoundException
  {
    String cls = metaData.getPrimaryKeyClassName();
    Class pkClass = null;
    if (cls != null)
    {
      pkClass = loader.loadClass(cls);
    }
    
    KeyFactory factory = new KeyFactory(pkClass, metaData.getPersistentFields(), metaData.getPrimaryKeyField());
    
    return factory;
  }
  
  /**
   * One factory per referenced schema name, whether or not a CMR field points to it.
   */
  private void initKeyFactories() throws ClassNotFoundException
  {
    Iterator iter = metaData.getReferencedObjects().keySet().iterator();
    while (iter.hasNext())
    {
      String cmrAbstractSchemaName = (String)iter.next();
      CMP20JDBCStoreManagerMetaData cmrStoreManagerMetaData = (CMP20JDBCStoreManagerMetaData)metaData.getReferencedObjects().get(cmrAbstractSchemaName);
      KeyFactory factory = getKeyFactory(cmrStoreManagerMetaData);
      keyFactories.put(cmrAbstractSchemaName, factory);
    }
  }
}
