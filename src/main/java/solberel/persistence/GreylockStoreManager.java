package solberel.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.naming.JndiSecurityHelper;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.persistence.greylock.Const;
import solberel.persistence.greylock.DBForgeFactory;
import solberel.persistence.greylock.DBPropertyDef;
import solberel.persistence.greylock.DBTypeDef;
import solberel.persistence.greylock.DBTypeUpdate;
import solberel.persistence.greylock.InitDatabase;
import solberel.persistence.greylock.InstancePK;
import solberel.persistence.greylock.NoSuchTypeException;
import solberel.persistence.greylock.ObjectPersistence;
import solberel.persistence.greylock.Query;
import solberel.util.ClassUtil;
import solberel.util.RB;
import solberel.util.StringEncoder;
import solberel.util.Trace;

/**
 * Stores each entity bean as a Greylock instance keyed by InstancePK(encoded type name,
 * stringified primary key). Every operation opens its own connection from the DataSource and
 * closes it before it returns.
 */
public class GreylockStoreManager extends StoreManager implements Constants, Const {

  public GreylockStoreManager(ClassLoader loader) {
    super(loader);

    logger = LoggerService.createDefaultLogger();
  }

  /**
   * The metadata is kept both in the superclass and here as a GreylockMetaData, so any other
   * StoreManagerMetaData fails with ClassCastException. This constructor does not call init();
   * setMetaData does.
   */
  public GreylockStoreManager(ClassLoader loader, StoreManagerMetaData metaData) {
    super(loader, metaData);
    this.metaData = (GreylockMetaData) metaData;

    logger = LoggerService.createDefaultLogger();
  }

  // inheritDoc
  public void init() throws Exception {
    // Queries are built before getQueries reads them. The order that follows matters: createType
    // uses dataSource and forgeFactory, and the key factories must be set up before any execute
    // method runs.
    metaData.initQueries();
    queries = metaData.getQueries();
    typeDef = metaData.getTypeDef();
    dataSourceName = metaData.getDataSourceName();

    // DEBUG
    if (Trace.persistence)
      Trace.trace("\nGreylockStoreManager.init(): " + typeDef.getName() + "\n");

    try {

      // look up DataSource object
      dataSource = (DataSource) dataSources.get(dataSourceName);
      // DataSources are cached in the static map by JNDI name. A JNDI lookup happens only for a
      // name not already in the map, whether it was added by an earlier manager or by
      // addDataSource.
      if (dataSource == null) {
        Context ctx = JndiSecurityHelper.getInitialContext(null);
        dataSource = (DataSource) ctx.lookup(dataSourceName);
        dataSources.put(dataSourceName, dataSource);
      }

      // initialize the database
      InitDatabase.create(dataSource);

    } catch (NamingException ex) {
      String msg = "GreylockStoreManager.LookupFailed: " + dataSourceName;
      throw ex;
    }

    // get a DBForgeFactory
    forgeFactory = DBForgeFactory.getDBForgeFactory(dataSourceName);

    // A factory already known for this data source name is reused; a new one is made only when
    // none is found.
    if (forgeFactory == null) {
      forgeFactory = DBForgeFactory.newInstance(dataSourceName, dataSource);
    }

    // initialize the keyFactories
    initKeyFactories();

    // This runs last because it needs dataSource, forgeFactory and typeDef to be set.
    createType();

    // DEBUG
    if (Trace.persistence)
      Trace.trace("\nGreylockStoreManager.init(): " + typeDef.getName() +
                " Completed\n");
  }

  // inheritDoc
  public void destroy() throws Exception {
    forgeFactory.clearAllObjectPersistence();
  }

  // Static Methods //

  /**
   * Returns the Map containing all known DataSource objects
   * for the Greylock persistence, keyed by the JNDI name used to lookup the
   * DataSource. DataSources are added via calls to addDataSource
   *
   * @return Map of DataSource objects.
   */
  public static Map getDataSources() {
    // Returns the live static Hashtable rather than a copy. Changes made through it affect every
    // manager that later calls init().
    return dataSources;
  }

  /**
   * Adds an additional DataSource for the Greylock persistence, keyed by the
   * JNDI name used to lookup the DataSource. DataSources are added via calls to
   * addDataSource
   *
   * @param name Name of DataSource to be added.
   * @param ds DataSource object to be added.
   */
  public static void addDataSource(String name, DataSource ds) {
    // Hashtable rejects a null name or DataSource with NullPointerException. An entry added here
    // before init() is used instead of a JNDI lookup.
    dataSources.put(name, ds);
  }

  // see superclass

  public Object executeCreate(Object pk, PersistentObject obj, Method method,
                              Object[] values) throws Exception
  {
    logger.logInfo("GreylockStoreManager.executeCreate: key = " + pk +
                       ", object = " + obj);

    // Obtain the key from the new object if none was given.
    // If that yields no key either, just return null
    Object ejbObject = obj.getObject();

    // Returns the key that was used. When no key is given and the bean yields none, it returns
    // null without opening a connection.
    if( pk == null ){
      pk = keyFactory.createKey( ejbObject );
      if( pk == null ){
        return null;
      }
    }

    Connection conn = null;
    try {
      // get connection
      conn = dataSource.getConnection();

      // create a Map with the field values
      Map valueMap = getValueMapFromObject(obj.getObject());

      // The type name is stored encoded. executeFindBy decodes it to pick the matching KeyFactory,
      // so encoding and decoding must stay paired.
      String tdName = StringEncoder.encode( typeDef.getName() );
      String iName = keyFactory.stringfiedKey(pk);
      valueMap.put("JRunID", new InstancePK( tdName, iName ) );

      getObjectPersistence().createInstance(valueMap, conn);
    } finally {
      // make sure the connection closed
      if (conn != null && !conn.isClosed()) {
        conn.close();
      }
    }

    return pk;
  }

  // see superclass

  public void executeStore(Object pk, PersistentObject obj) throws Exception {
    logger.logInfo("GreylockStoreManager.executeStore: key = " + pk +
                       ", object = " + obj);

    Connection conn = null;
    try {

      // get connection
      conn = dataSource.getConnection();

      // get the EJB object
      Object ejbObject = obj.getObject();

      String tdName = StringEncoder.encode( typeDef.getName() );
      String iName = keyFactory.stringfiedKey(pk);

      // build the map for existing values.
      Map valueMap = getValueMapFromObject(obj.getObject());
      // The key is built exactly as in executeCreate, so the update hits the same instance.
      valueMap.put("JRunID", new InstancePK( tdName, iName ) );

      // update the instance.
      getObjectPersistence().updateInstance(valueMap, conn);

    } finally {

      // make sure the connection closed
      if (conn != null && !conn.isClosed()) {
        conn.close();
      }
    }
  }

  // see superclass

  public void executeLoad(Object pk, PersistentObject obj) throws Exception {

    logger.logInfo("GreylockStoreManager.executeLoad: key = " + pk +
                       ", object = " + obj);

    Connection conn = null;
    try {

      // get connection
      conn = dataSource.getConnection();

      // construct the Greylock key
      String tdName = StringEncoder.encode( typeDef.getName() );
      String iName = keyFactory.stringfiedKey(pk);

      // get the object out of the database
      Map valueMap = getObjectPersistence().getInstance(
          new InstancePK( tdName, iName ), conn);

      //close the connection
      conn.close();

      // A null map, or one with at most one entry, counts as not found and raises
      // LoadingException.
      if( valueMap != null && valueMap.size() > 1 ) {

        // set the fields onto the ejbObject
        setObjectFromValueMap(obj.getObject(), valueMap);

      } else {
        throw new LoadingException(
            "GreylockStoreManager.executeLoad():  Could not find values for Key"
                + pk + " Values: " + valueMap);

      }

    } finally {

      // make sure the connection closed
      if (conn != null && !conn.isClosed()) {
        // On the normal path conn was already closed above, and the isClosed check keeps it from
        // being closed twice. When an exception is thrown it is closed here.
        conn.close();
      }
    }
  }

  // see superclass

  public Object executeFindByPrimaryKey(Object pk, PersistentObject obj) throws Exception {

    logger.logInfo("GreylockStoreManager.executeFindByPrimaryKey: key = " + pk);

    // nothing to find without a key, so just return null
    if( pk == null ) {
      // With no key there is nothing to look up, so no connection is opened.
      return null;
    }

    Connection conn = null;
    try {

      // get connection
      conn = dataSource.getConnection();

      String tdName = StringEncoder.encode( typeDef.getName() );
      String iName = keyFactory.stringfiedKey(pk);

      // get the object out of the database
      InstancePK ret = getObjectPersistence().findInstanceByPrimaryKey(
          new InstancePK( tdName, iName ), conn );

      //close the connection
      conn.close();

      // Returns the caller's own pk, not the Greylock key, so callers get their key class back. A
      // null result means no such instance exists.
      if( ret == null ){
        return ret;
      }

      return pk;

    } finally {

      // make sure the connection closed
      if (conn != null && !conn.isClosed()) {
        conn.close();
      }
    }
  }

  // see superclass
  public Collection executeFindBy(KeySelector selector, Collection keys, PersistentObject object) throws Exception {

    logger.logInfo("GreylockStoreManager.executeFindBy. Method = "+selector.getName()+" args "+selector.getArgs());

    Connection conn = null;
    try {

      // get connection
      conn = dataSource.getConnection();

      // parse the query and get parameter values
      Object[] args = metaData.parseQueryParameters(selector.getName(), selector.getArgs());

      // get the query
      Query query = (Query) queries.get(selector.getName());

      // get the Collection of keys from SQL code
      Collection collection
          = getObjectPersistence().findInstances(query, args, conn);

      // close the connection
      conn.close();

      // Queries that select primitive values return them unchanged. Otherwise each result is an
      // InstancePK that is turned back into a bean key.
      if( query.isJavaPrimitive() ) {
        return collection;
      } else {

        // convert the Collection from greylock keys to facade keys
        Collection returnedKeys = new ArrayList();

        Iterator iter = collection.iterator();
        while (iter.hasNext()) {

          // get the greylock key and its instance name
          InstancePK greylockKey = (InstancePK) iter.next();

          String keyString = greylockKey.getInstanceName();
          // keyFactories is keyed by the plain schema name, so the stored type name must be
          // decoded first. A type with no registered factory gives a null factory here and a
          // NullPointerException.
          String typeName = StringEncoder.decode( greylockKey.getTypeName() );

          // create the key for this type and add it to the Collection
          KeyFactory factory = (KeyFactory) keyFactories.get(typeName);
          returnedKeys.add(factory.deStringfyKey(keyString));
        }

        return returnedKeys;

      }

    } finally {

      // make sure the connection closed
      if (conn != null && !conn.isClosed()) {
        conn.close();
      }
    }
  }

  // see superclass

  public void executeRemove(Object pk, PersistentObject object, Method method, Object[] args) throws Exception {

    logger.logInfo("GreylockStoreManager.executeRemove: key = " + pk);

    // nothing to remove without a key
    if (pk == null) {
      // A null key makes removal a no-op.
      return;
    }
    Connection conn = null;
    try {

      // get connection
      conn = dataSource.getConnection();

      // construct the greylock key

      String tdName = StringEncoder.encode( typeDef.getName() );
      String iName = keyFactory.stringfiedKey(pk);

      InstancePK key = new InstancePK( tdName, iName );

      // delete the object
      getObjectPersistence().deleteInstance(key, conn);

    } finally {

      // make sure the connection closed
      if (conn != null && !conn.isClosed()) {
        conn.close();
      }
    }
  }

  // utilities //

  /**
   * Creates a type in the database.
   */
  protected void createType() throws Exception {
    // Brings the stored type in line with typeDef. If the type is missing, it is created after the
    // types its properties refer to. If it differs, only properties present on one side are
    // recorded, as added or removed.
    Connection conn = null;

    try {

      // get the connection
      conn = dataSource.getConnection();

      // get the previously created type
      DBTypeDef type = forgeFactory.getType(typeDef.getName(), conn);

      // let's see if it's what the EJB wants
      if (!typeDef.equals(type)) {

        // we need to figure out the added and removed fields
        Set allKeys = new HashSet(typeDef.getProperties().keySet());
        // The union of both property sets, so a property present on only one side is still
        // visited.
        allKeys.addAll(type.getProperties().keySet());

        // create a type update object
        DBTypeUpdate updateObj = new DBTypeUpdate(typeDef);
        updateObj.setOldTypeDef(type);

        // add the added and removed properties
        Iterator iter = allKeys.iterator();
        while (iter.hasNext()) {
          String propertyName = (String) iter.next();
          if (propertyName == null) {
            continue;
          }

          DBPropertyDef property = typeDef.getProperty(propertyName);
          DBPropertyDef oldProperty = type.getProperty(propertyName);

          // A property present on both sides is left alone even if its definition changed.
          if (property != null && oldProperty != null) {
            continue;
          }
          if (property != null) {

            // This local shadows the typeDef field and holds the property's referenced type. That
            // type must exist before a property pointing to it is added.
            DBTypeDef typeDef = property.getDBTypeDef();
            storeType(typeDef, conn);

            updateObj.addAddedProperty(propertyName);
          } else {
           updateObj.addRemovedProperty(propertyName);
          }
        }

        // All added and removed properties are applied in a single update.
        forgeFactory.updateType(updateObj, conn);
      } // end if

    } catch (NoSuchTypeException ex) {

      // the type was not found; let's make sure we have all the types that this type uses
      String msg = RB.getString(this, "GreylockStoreManager.TypeNotFound",
                                typeDef.getName());
      logger.logWarning(msg);

      // the type was not there, so lets create it
      Iterator iter = typeDef.getProperties().keySet().iterator();
      while (iter.hasNext()) {
        String name = (String) iter.next();
        DBPropertyDef prop = typeDef.getProperty(name);

        DBTypeDef type = prop.getDBTypeDef();
        // Referenced types are stored before the type itself so its properties have existing
        // targets. storeType skips a null DBTypeDef.
        storeType(type, conn);
      }

      // now store the type itself
      forgeFactory.createType(typeDef, conn);
    } finally {
      // make sure the connection closed
      if (conn != null && !conn.isClosed()) {
        conn.close();
      }
    }
  }

  /**
   * Stores the type in the store if it isn't already there.
   */
  protected void storeType(DBTypeDef type, Connection conn) throws Exception {

    // do we have to check this type?
    if (type != null) {

      // let's get the type (if it's not there, then create it)
      try {
        // Called only to see whether it throws. A type that is found is left as is, even if its
        // definition differs from the given one.
        forgeFactory.getType(type.getName(), conn);
      } catch (NoSuchTypeException ex) {

        // the type was not there, so lets create it
        String msg = RB.getString(this, "GreylockStoreManager.TypeNotFound",
                                  type.getName());
        logger.logWarning(msg);

        // store it
        forgeFactory.createType(type, conn);
      }
    }
  }

  // inheritDoc
  public void setMetaData(StoreManagerMetaData metaData) throws Exception {
    // Running init() again redoes the lookup, the schema check and the key factory setup.
    // keyFactories is not cleared, so old entries stay unless a new one has the same name.
    super.setMetaData(metaData);
    this.metaData = (GreylockMetaData) metaData;

    // initialize the StoreManager
    init();
  }

  // Private Methods //

  /**
   * Returns a Map of field name/value pairs based on the given object.
   */
  private Map getValueMapFromObject(Object obj) throws Exception {

    // The map is keyed by persistent field name. A reference field maps to an InstancePK, to a
    // List of InstancePK when it is collection-valued, or to null when the field is null.
    Map map = new HashMap();
    try {

      // handle normal persistent fields
      Iterator iter = metaData.getPersistentFields();
      while (iter.hasNext()) {
        PersistentField pField = (PersistentField) iter.next();

        Field field = pField.getField();
        // Needed so private bean fields can be read.
        field.setAccessible(true);

        map.put(pField.getName(), field.get(obj));
        // DEBUG
        if (Trace.persistence) {
          Trace.trace("GreylockStoreManager.getValueMapFromObject. Object: " +
                    typeDef.getName() +
                    " CMP Field: " + pField.getName() +
                    " Value: " + field.get(obj));
        }
      }

      // handle referenced object fields
      iter = metaData.getReferencedFields();
      while (iter.hasNext()) {
        PersistentField pField = (PersistentField) iter.next();

        // get the property
        String fieldName = pField.getName();
        // Every referenced field must have a property in typeDef, or a NullPointerException
        // follows. The local keyFactory belongs to the referenced type, not to this bean.
        DBPropertyDef prop = typeDef.getProperty(fieldName);

        // get the KeyFactory for the referenced type
        KeyFactory keyFactory = (KeyFactory) keyFactories.get(prop.
            getDBTypeDef().getName());

        // get the field
        Object value = null;

        Field field = pField.getField();
        field.setAccessible(true);

        // get the field's value
        Object fieldObject = field.get(obj);

        // DEBUG
        if (Trace.persistence) {
          Trace.trace("GreylockStoreManager.getValueMapFromObject: type def name = " +
                    typeDef.getName() + ", object = " + obj.hashCode() + ", field = " + field.getName() + ", key = " +
                    fieldObject + ", value = " + value);
        }

        if (fieldObject != null) {

          // if the field isn't an array, then get the current key and
          // put it in the map
          
          String tdName = StringEncoder.encode( prop.getDBTypeDef().getName() );
          
          if (!prop.isArray()) {
            value = new InstancePK(tdName,
                                   keyFactory.stringfiedKey(fieldObject));

          } else {

            // it is an array, so create new keys
            List keys = new ArrayList();
            // A collection-valued reference field must hold a Collection. The keys keep its
            // iteration order.
            Collection col = (Collection) fieldObject;

            Iterator keyIter = col.iterator();
            while (keyIter.hasNext()) {
              String keyString = keyFactory.stringfiedKey(keyIter.next());
              keys.add(new InstancePK(tdName, keyString));
            }

            value = keys;
          }
        }

        map.put(fieldName, value);
      }

    } catch (IllegalAccessException illegalAccessException) {
      // The exception is only printed, and the map is still returned with the fields read before
      // it.
      illegalAccessException.printStackTrace();
    }

    return map;
  }

  /**
   * Sets the values from the value map onto given object.
   */
  private void setObjectFromValueMap(Object object, Map map) throws Exception {
    // The inverse of getValueMapFromObject. A field with no entry in the map is given null.
    try {

      // handle normal persistent fields
      Iterator iter = metaData.getPersistentFields();
      while (iter.hasNext()) {
        PersistentField pField = (PersistentField) iter.next();
        Object value = map.get(pField.getName());
        Field field = pField.getField();

        field.setAccessible(true);

        FieldUtil.set(field, object, value);
      } // end while


      // handle the referenced fields
      iter = metaData.getReferencedFields();
      while (iter.hasNext()) {
        PersistentField pField = (PersistentField) iter.next();
        String fieldName = pField.getName();

        // get the property
        DBPropertyDef prop = typeDef.getProperty(fieldName);

        // get the field itself
        Object value = null;

        // get the greylock key(s) from the table
        Object key = map.get(fieldName);

        // get the key factory for the referenced type
        KeyFactory keyFactory = (KeyFactory) keyFactories.get(prop.
            getDBTypeDef().getName());

        if (key != null) {

          // if this field isn't an array, then use the value.
          // Otherwise, create new keys based on the key values
          if (!prop.isArray()) {
            // Only the instance name of the stored InstancePK is used; its type name is ignored.
            value = keyFactory.deStringfyKey( ( (InstancePK) key).
                getInstanceName());
          } else {

            // it is an array, so create new keys
            List keyList = (List) key;
            // Rebuilt as a new ArrayList in stored order.
            Collection col = new ArrayList();

            Iterator keyIter = keyList.iterator();
            while (keyIter.hasNext()) {
              InstancePK pk = (InstancePK) keyIter.next();
              String instanceName = pk.getInstanceName();

              col.add(keyFactory.deStringfyKey(instanceName));
            }
            value = col;
          }
        }
        Field field = pField.getField();
        field.setAccessible(true);

        // A reference with no stored key sets the field to null.
        field.set(object, value);

        // DEBUG
        if (Trace.persistence) {
          Trace.trace("GreylockStoreManager.setValueMapFromObject: type def name = " +
                    typeDef.getName() + ", object = " + object.hashCode() + ", field = " + field.getName() + ", key = " +
                    key + ", value = " + value);
        }


      }

    } catch (IllegalAccessException illegalAccessException) {
      illegalAccessException.printStackTrace();
    }

  }

  /**
   * Creates an instance of the KeyFactory to be used for creating key objects
   * of the type described by the given meta data.
   */
  private KeyFactory getKeyFactory(GreylockMetaData metaData) throws ClassNotFoundException {

    // create key class
    Class keyClass = null;
    String keyClassName = metaData.getPrimaryKeyClassName();
    // With no key class name, keyClass stays null and the KeyFactory gets only the fields.
    if (keyClassName != null) {
      keyClass = (Class) loader.loadClass(keyClassName);
    }

    // create the key factory
    KeyFactory keyFactory = new KeyFactory(keyClass,
                                           metaData.getPersistentFields(),
                                           metaData.getPrimaryKeyField());

    return keyFactory;
  }

  /**
   * Initializes the collection of KeyFactories to be used by this StoreManager
   */
  private void initKeyFactories() throws ClassNotFoundException {

   // There is one factory per referenced schema name. createMetaData registers every CMP 2.0 bean
   // in the jar here.
   Iterator iter = metaData.getReferencedObjects().keySet().iterator();

    while (iter.hasNext()) {

      // get the typeDef name of the object
     String typeName = (String) iter.next();

      // get the typeDef
      GreylockMetaData refTypeMetaData = (GreylockMetaData) metaData.getReferencedObjects().get(typeName);
      KeyFactory factory = getKeyFactory(refTypeMetaData);

      keyFactories.put(typeName, factory);
    }

    // This bean's own schema name must be among the referenced objects, or keyFactory stays null.
    keyFactory = (KeyFactory) keyFactories.get(typeDef.getName());
  }

  /**
   * Builds GreylockMetaData from an entity descriptor. CMP fields become properties typed from
   * their Java field type, CMR roles become reference properties, and each CMP 2.0 bean in the jar
   * becomes a referenced object so its keys can be built.
   */
  public static StoreManagerMetaData createMetaData(Object o) throws Exception {
    EntityMetaData md = (EntityMetaData) o;
    GreylockMetaData mdd = new GreylockMetaData();
    mdd.setObjectClassName(md.getEJBClass());
    mdd.setPrimaryKeyClassName(md.getPrimKeyClass());

    List persistentFields = new ArrayList(md.getCMPFieldList());

    if (md.getPrimKeyField() != null) {
      // Only the first primary key field is used.
      PersistentField primaryKeyField = (PersistentField) md.getPrimaryKeyFields().next();
      mdd.setPrimaryKeyField(primaryKeyField);

      if (md.isPrimaryKeyClassUnknown()) {
        // With an unknown key class, the key field is added so it is persisted along with the CMP
        // fields.
        persistentFields.add(primaryKeyField);
      }
    }

    mdd.setPersistentFields(persistentFields);

    mdd.setEjbqlQueries(md.getParsedEJBQLQueries().values());

    mdd.setDriver(md.getEjbqlDriver());

    DBTypeDef dbTypeDef = new DBTypeDef();
    dbTypeDef.setName(md.getAbstractSchemaName());

    Iterator iterator = persistentFields.iterator();
    while (iterator.hasNext()) {
      PersistentField persistentField = (PersistentField) iterator.next();

      // get the field
      Field field = persistentField.getField();

      // get the property for this field
      DBPropertyDef prop = GreylockMetaData.getPropertyDef(field.getType().getName());
      prop.setName(persistentField.getName());

      // add the property to the DBTypeDef
      dbTypeDef.setProperty(persistentField.getName(), prop);
    }

    List relations = new ArrayList();

    iterator = md.getCmrFieldRoles().iterator();
    while (iterator.hasNext()) {

      PersistentField persistentField = new PersistentFieldMetaData();

      // create a new DBPropertyDef for this field
      DBPropertyDef prop = new DBPropertyDef();

      EJBRelationshipRoleMetaData r = (EJBRelationshipRoleMetaData) iterator.next();

      // set the name
      String fieldName = r.getCMRFieldMetaData().getCMRFieldName();
      prop.setName(fieldName);
      persistentField.setName(fieldName);

      // get the related metaData
      EntityMetaData partnerMetaData = r.getPartner().getOwner();

      // set the type
      DBTypeDef type = new DBTypeDef(partnerMetaData.getAbstractSchemaName());
      prop.setDBTypeDef(type);

      // A set CMR field type marks a collection-valued relation; a null type means single-valued.
      if (r.getCMRFieldMetaData().getCMRFieldType() != null) {
        prop.setArray(true);
      }
      prop.setRefType(DBPropertyDef.REF_TYPE_REFERENCE);
      persistentField.setField(ClassUtil.getField(md.getBeanClass(), fieldName));

      relations.add(persistentField);

      // add this field to the Type Def
      dbTypeDef.setProperty(fieldName, prop);
    }

    iterator = md.getEjbJarCmp20Beans().iterator();
    while (iterator.hasNext()) {
      EntityMetaData ejbMetaData = (EntityMetaData) iterator.next();

      GreylockMetaData td = new GreylockMetaData();
      // Referenced beans carry only their key and CMP field data, which is all getKeyFactory
      // reads.
      if (ejbMetaData.getPrimKeyField() != null) {
        td.setPrimaryKeyField( (PersistentField) ejbMetaData.
                              getPrimaryKeyFields().next());
      }
      td.setPrimaryKeyClassName(ejbMetaData.getPrimKeyClass());
      td.setPersistentFields(ejbMetaData.getCMPFieldList());

      // Keyed by abstract schema name, the same name used for the reference properties' DBTypeDef.
      // That lets keyFactories lookups by property type match.
      mdd.getReferencedObjects().put(ejbMetaData.getAbstractSchemaName(), td);
    }

    mdd.setReferencedFields(relations);
    mdd.setTypeDef(dbTypeDef);
    mdd.setDataSourceName(md.getDefaultDataSource());
    return mdd;
  }

  private ObjectPersistence getObjectPersistence() throws Exception {
    // Looked up by type name on each call; nothing is cached here.
    return forgeFactory.getObjectPersistence(typeDef.getName());
  }

  // Fields //

  public static Map dataSources = new Hashtable();

  protected GreylockMetaData metaData;
  protected Map queries = new HashMap();
  protected Class objClass;
  protected DBTypeDef typeDef;
  protected DataSource dataSource;
  protected String dataSourceName;
  protected KeyFactory keyFactory;
  /**
   * Keyed by plain, unencoded abstract schema name.
   */
  protected Map keyFactories = new HashMap();

  private DBForgeFactory forgeFactory = null;

  // misc //
  private Logger logger;
}
