/*
 * Carries what a CMP 2.0 JDBC store manager needs for one bean: the wrapped entity metadata,
 * persistent and primary key fields, CMR fields keyed by name, the metadata of related beans keyed
 * by abstract schema name, and the default data source name. Most getters delegate to the wrapped
 * entity metadata, so setBeanMetaData must be called before any of them. initEJBQL turns each
 * parsed EJB-QL query into SQL once and caches each query's return type for getQueryReturnType.
 */
package solberel.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jrun.ejb.ejbql.CMP20JDBCGeneratorVisitor;
import jrun.ejb.ejbql.EjbQLQuery;
import jrun.ejb.metadata.EntityMetaData;

import solberel.util.Trace;
import solberel.xml.XMLMetaData;

public class CMP20JDBCStoreManagerMetaData extends XMLMetaData implements StoreManagerMetaData
{
  /**
   * Source of the bean class, names, schema name, queries and primary key data; every delegating
   * getter fails while it is null.
   */
  private transient EntityMetaData beanMetaData;
  /********************************************************************************
   * Holds the single primary key field
   */
  private transient PersistentField primaryKeyField;
  
  /**
   * Holds all persistent fields
   */
  private transient List persistentFields = new ArrayList();
  
  /**
   * Holds all cmr fields, keyed by field name
   */
  private transient Map cmrFields = new HashMap();
  
  /********************************************************************************
   * Holds the primary key fields ( can be more than one )
   */
  private transient List primaryKeyFields = new ArrayList();
  
  /**
   * Holds cache of query types, keyed by query name
   */
  private transient Map queryReturnTypes;
  
  
  /********************************************************************************
   * Holds cache of all related store manager classes passed in
   */
  private transient Map referencedObjects = new HashMap();
  
  /**
   * JNDI name of the default data source; statements that name no source of their own fall back to
   * it.
   */
  private transient String dataSourceName;
  
  public EntityMetaData getBeanMetaData()
  {
    return beanMetaData;
  }
  
  public void setBeanMetaData(EntityMetaData beanMetaData)
  {
    this.beanMetaData = beanMetaData;
  }
  
  public String getDataSourceName()
  {
    return dataSourceName;
  }
  
  public void setDataSourceName(String dataSourceName)
  {
    this.dataSourceName = dataSourceName;
  }
  
  public Class getJrunBeanClass()
  {
    return beanMetaData.getBeanClass();
  }
  
  public JDBCMappingsMetaData getJdbcMappingsMetaData()
  {
    return ((jrun.ejb.metadata.jrun.EntityMetaData)beanMetaData.getJRunMetaData()).getJDBCMappingsMetaData();
  }
  
  /**
   * Returns null for an unknown query name, and fails until initEJBQL has run, because that method
   * creates the map.
   */
  public String getQueryReturnType(String query)
  {
    return (String)queryReturnTypes.get(query);
  }
  
  public List getPrimaryKeyFields()
  {
    return primaryKeyFields;
  }

  public void setPrimaryKeyFields(List primaryKeyFields)
  {
    this.primaryKeyFields = primaryKeyFields;
  }
  
  public String getAbstractSchemaName()
  {
    return beanMetaData.getAbstractSchemaName();
  }
  
  /**
   * Keyed by abstract schema name; the returned map is the live field, so callers such as
   * createMetaData fill it directly.
   */
  public Map getReferencedObjects()
  {
    return referencedObjects;
  }
  
  public void initEJBQL() throws Exception
  {
    // The null check makes the work run only once; later calls keep the cached return types and
    // skip generating SQL again.
    if (queryReturnTypes == null)
    {
      queryReturnTypes = new HashMap();
      
      // Process each query
      CMP20JDBCGeneratorVisitor visitor = new CMP20JDBCGeneratorVisitor();
      
      Iterator iter = this.beanMetaData.getParsedEJBQLQueries().values().iterator();
      while (iter.hasNext())
      {
        EjbQLQuery ejbQuery = (EjbQLQuery) iter.next();
        
        // Get query name
        String name = ejbQuery.getQueryMetaData().getQueryMethodMetaData().getMethodName();
        if (Trace.persistence)
          Trace.trace("\nCMP20JDBCMetaData.initQueries. " + getBeanClassName() + " Query: " + name);
        
        EntityMetaData retEntityMetaData = ejbQuery.getReturnedEntityMetaData();
        
        // A query that returns no entity records the name of its Java return type; otherwise it
        // records the entity's abstract schema name, which the store manager uses as the key for
        // the matching key factory.
        if (retEntityMetaData == null)
        {
          queryReturnTypes.put(name, ejbQuery.getQueryJavaReturnType());
        }
        else
        {
          queryReturnTypes.put(name, retEntityMetaData.getAbstractSchemaName());
        }

        // Get SQL for this query
        String sql = (String) beanMetaData.getEjbqlDriver().generate(ejbQuery, visitor);
        
        // Set query name / sql to JRun's Entity MetaData
        ((jrun.ejb.metadata.jrun.EntityMetaData)beanMetaData.getJRunMetaData()).initFindBy(name,retEntityMetaData,sql);

        if (Trace.persistence)
        {
          Trace.trace("\nCMP20JDBCMetaData.initQueries.Query: " + name + " EJBQL-> " + ejbQuery.toString());
          Trace.trace("\nCMP20JDBCMetaData.initQueries.Query: " + name + " SQL-> " + sql);
        }
      }
    }
  }

  public String getBeanClassName()
  {
    return beanMetaData.getEJBName();
  }

  /**
   * The store manager loads this class name to build the key factory for each related bean.
   */
  public String getPrimaryKeyClassName()
  {
    return beanMetaData.getPrimKeyClass();
  }

  /**
   * Each call returns a new iterator over the current list; the setter stores the given list
   * itself.
   */
  public Iterator getPersistentFields()
  {
    return persistentFields.iterator();
  }
  
  public void setPersistentFields(List persistentFields)
  {
    this.persistentFields = persistentFields;
  }
  
  public Iterator getCMRFields()
  {
    return cmrFields.values().iterator();
  }
  
  public void setCMRFields(Map cmrFields)
  {
    this.cmrFields = cmrFields;
  }
  
  /**
   * Returns null when no CMR field has that name.
   */
  public CMRPersistentFieldMetaData getCMRFieldMetaData(String name)
  {
    return (CMRPersistentFieldMetaData)cmrFields.get(name);
  }

  /**
   * Derived from the bean metadata on each call: it yields the first primary key field only when
   * the bean declares a single primary key field, and null otherwise.
   */
  public PersistentField getPrimaryKeyField()
  {
    PersistentField persistentField = null;
    
    if (beanMetaData.getPrimKeyField() != null)
    {
      persistentField = (PersistentField)beanMetaData.getPrimaryKeyFields().next();
    }

    return persistentField;
  }

  public void setPrimaryKeyField(PersistentField primaryKeyField)
  {
    this.primaryKeyField = primaryKeyField;
  }
  
  
}
