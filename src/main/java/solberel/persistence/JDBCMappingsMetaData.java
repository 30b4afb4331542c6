package solberel.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * Represents the meta data descriptor for the JDBC store manager.
 */
public class JDBCMappingsMetaData
   extends XMLMetaData
   implements StoreManagerMetaData, Constants
{
  /**
   * Defaults: the table is created on deploy but kept on undeploy unless deleteTable is set.
   */
  private boolean createTable = true;
  private boolean deleteTable = false;
  private String tableName;
  /**
   * Holds JDBCMappingMetaData entries, searched by name in getJDBCMapping and removeJDBCMapping.
   */
  private List jdbcMappingMetaData;
  private String objectClass;
  private String primaryKeyClass;
  /**
   * Transient members are computed at run time rather than read from the descriptor.
   */
  private transient List persistentFields;
  private transient PersistentField primaryKeyField;
  /**
   * Default JNDI name for statements that name no source of their own;
   * JDBCStoreManager.createSQLStatements writes it onto such statements.
   */
  private transient String dataSourceName;

  /*****************************************************************************
  Constructors
  *****************************************************************************/

  public JDBCMappingsMetaData()
  {
    jdbcMappingMetaData = new ArrayList();
    // Starts as an empty list so getPersistentFields works before setPersistentFields is called.
    persistentFields = new ArrayList();
    addAcronym("JDBC");
  }

  /*****************************************************************************
  Public methods
  *****************************************************************************/

  /**
   * Add the specified JDBC mapping.
   * @param jdbcMappingMetaData the mapping to add
   */
  public void addJDBCMapping(JDBCMappingMetaData jdbcMappingMetaData)
  {
    jdbcMappingMetaData.setParent(this);
  }

  public String getDataSourceName() { return dataSourceName; }
  public void setDataSourceName(String dataSourceName) { this.dataSourceName = dataSourceName; }

  /**
   * Returns the name of the entity object class.
   */
  public String getObjectClass() { return objectClass; }

  /**
   * Returns the entity's primary key class.
   */
  public String getPrimaryKeyClass() { return primaryKeyClass; }

  /**
   * Returns an iterator, through which we have access to where the entity fields are
   * stored internally.
   */
  public Iterator getPersistentFields() { return persistentFields.iterator(); }

  /**
   * Returns the primary key field.
   */
  public PersistentField getPrimaryKeyField() { return primaryKeyField; }

  /**
   * Returns the name of the table.
   * @return the table name if the table has been specified
   */
  public String getTableName() { return tableName; }

  /**
   * Determines whether or not the store manager should attempt to
   * created the table or collections for this entity when the bean is
   * deployed.
   * @param createTable if true the store manager will attempt to
   *        create the entity's table or collections
   */
  public void setCreateTable(boolean createTable) { this.createTable = createTable; }

  /**
   * Determines whether or not the store manager should attempt to
   * destroy the table or collection for this entity when the bean is
   * undeployed.
   * @param deleteTable if true the store manager will attempt to
   *        delete the table or collections
   */
  public void setDeleteTable(boolean deleteTable) { this.deleteTable = deleteTable; }

  /**
   * Sets the object class.
   */
  public void setObjectClass(String objectClass) { this.objectClass = objectClass; }

  /**
   * Sets the entity's primary key class.
   */
  public void setPrimaryKeyClass(String primaryKeyClass) { this.primaryKeyClass = primaryKeyClass; }

  /**
   * Sets the persistent fields.
   */
  public void setPersistentFields(List myPersistentFields) { this.persistentFields = myPersistentFields; }

  /**
   * Sets the primary key field.
   */
  public void setPrimaryKeyField(PersistentField pkField) { primaryKeyField = pkField; }

  /**
   * Sets the name of the table.
   */
  public void setTableName(String tableName) { this.tableName = tableName; }

  /*****************************************************************************
  JDBC mappings
  *****************************************************************************/

  /**
   * Returns the JDBC mapping for the given method name.
   * @param name the name of the method
   * @return the JDBC mapping
   */
  public JDBCMappingMetaData getJDBCMapping(String name)
  {
    // Linear scan. The first mapping whose name equals the argument wins, so later mappings with a
    // duplicate name are never returned. Returns null when none matches. A null argument never
    // matches, but a mapping with a null name throws NullPointerException.
    Iterator i = jdbcMappingMetaData.iterator();
    JDBCMappingMetaData result = null;
    while (i.hasNext())
    {
      JDBCMappingMetaData jdbcMappingMetaData = (JDBCMappingMetaData) i.next();
      if(jdbcMappingMetaData.getName().equals(name))
      {
        result = jdbcMappingMetaData;
        break;
      }
    }
    return result;
  }

  /**
   * Returns an iterator to all the JDBC mappings.
   */
  public Iterator getJDBCMappings() { return jdbcMappingMetaData.iterator(); }

  /**
   * Removes a JDBC mapping for the specified method name.
   * @param name the method name of the JDBC mapping to remove
   */
  public void removeJDBCMapping(String name)
  {
    // Removes only the first mapping with the given name. An unknown name leaves the list
    // unchanged.
    Iterator i = jdbcMappingMetaData.iterator();
    JDBCMappingMetaData result = null;
    while (i.hasNext())
    {
      JDBCMappingMetaData jdbcMappingMetaData = (JDBCMappingMetaData) i.next();
      if(jdbcMappingMetaData.getName().equals(name))
      {
        // Removal goes through the iterator so the list is not changed behind it, which would
        // throw ConcurrentModificationException.
        i.remove();
        break;
      }
    }
  }

  /**
   * Returns a boolean indicating if the store manager should attempt
   * to create the table or collections for this entity.
   */
  public boolean shouldCreateTable() { return createTable; }

  /**
   * Returns a boolean indicating if the store manager should attempt
   * to delete the table or collections for this entity.
   */
  public boolean shouldDeleteTable() { return deleteTable; }
}
