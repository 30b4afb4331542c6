/*
 * Metadata for one persistent class stored through the greylock package: class and key names,
 * persistent and referenced fields, data source and EJB-QL queries. initQueries turns each query
 * into SQL using the driver and a GreylockGeneratingVisitor, storing a Query and its input
 * parameter list under the finder method name. parseQueryParameters then maps a call's arguments
 * to the flat value list that the SQL expects. getPropertyDef maps Java type names through a
 * static table. The driver and ejbqlQueries must be set before initQueries, and initQueries must
 * run before parseQueryParameters.
 */
package solberel.persistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jrun.ejb.ejbql.EjbQLDriver;
import jrun.ejb.ejbql.EjbQLQuery;
import jrun.ejb.ejbql.GreylockGeneratingVisitor;
import jrun.ejb.ejbql.InputParam;

import solberel.persistence.greylock.DBPropertyDef;
import solberel.persistence.greylock.DBTypeDef;
import solberel.persistence.greylock.Query;
import solberel.util.ObjectUtil;
import solberel.util.Trace;
import solberel.xml.XMLMetaData;

/**
 * Class <code>GreylockMetaData</code>
 */
public class GreylockMetaData
    extends XMLMetaData
    implements StoreManagerMetaData, Constants {
    private transient EjbQLDriver driver;

    private String objectClassName;

    private String primaryKeyClassName;

    private transient PersistentField primaryKeyField;

    private List persistentFields = new ArrayList();

    private List referencedFields = new ArrayList();

    private transient DBTypeDef typeDef;

    private transient Collection ejbqlQueries;

    private transient Map queries;

    private transient Map parameters;

    private String dataSourceName;

    /**
     * Primitive and wrapper names map to the same type, e.g. both "int" and "java.lang.Integer"
     * give "int"; String gives "string" and java.util.Date gives "datetime".
     */
    private static Map propertyTypes;
    static {
        propertyTypes = new HashMap();
        propertyTypes.put(Character.TYPE.getName(), "char");
        propertyTypes.put(Boolean.TYPE.getName(), "boolean");
        propertyTypes.put(Byte.TYPE.getName(), "byte");
        propertyTypes.put(Integer.TYPE.getName(), "int");
        propertyTypes.put(Long.TYPE.getName(), "long");
        propertyTypes.put(Short.TYPE.getName(), "short");
        propertyTypes.put(Float.TYPE.getName(), "float");
        propertyTypes.put(Double.TYPE.getName(), "double");
        propertyTypes.put(Character.class.getName(), "char");
        propertyTypes.put(Boolean.class.getName(), "boolean");
        propertyTypes.put(Byte.class.getName(), "byte");
        propertyTypes.put(Integer.class.getName(), "int");
        propertyTypes.put(Long.class.getName(), "long");
        propertyTypes.put(Short.class.getName(), "short");
        propertyTypes.put(Float.class.getName(), "float");
        propertyTypes.put(Double.class.getName(), "double");
        propertyTypes.put(String.class.getName(), "string");
        propertyTypes.put(Date.class.getName(), "datetime");
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public EjbQLDriver getDriver() {
        return driver;
    }

    public void setDriver(EjbQLDriver driver) {
        this.driver = driver;
    }

    public DBTypeDef getTypeDef() {
        return typeDef;
    }

    public void setTypeDef(DBTypeDef typeDef) {
        this.typeDef = typeDef;
    }

    /**
     * A transient field comes back null if the object is restored by Java serialization, so the
     * getter recreates an empty map when needed.
     */
    private transient Map referencedObjects = new HashMap();

    public Map getReferencedObjects() {
        if (referencedObjects == null) {
            referencedObjects = new HashMap();
        }
        return referencedObjects;
    }

    public Collection getEjbqlQueries() {
        return ejbqlQueries;
    }

    public void setEjbqlQueries(Collection ejbqlQueries) {
        this.ejbqlQueries = ejbqlQueries;
    }

    public Map getQueries() {
        return queries;
    }

    public void initQueries()
        throws Exception {
        // Runs only once: a non-null map means the queries are already built. A failure midway
        // leaves the partly filled maps, and later calls return at once.
        if (queries == null) {
            queries = new HashMap();
            parameters = new HashMap();
            GreylockGeneratingVisitor visitor = new GreylockGeneratingVisitor();
            Iterator iter = ejbqlQueries.iterator();
            while (iter.hasNext()) {
                EjbQLQuery ejbQuery = (EjbQLQuery) iter.next();
                // Queries are keyed by finder method name, so a later query with the same name
                // replaces the earlier one.
                String name = ejbQuery.getQueryMetaData().getQueryMethodMetaData()
                                      .getMethodName();
                if (Trace.persistence) {
                    Trace.trace("\nGreylockMetaData.initQueries. " +
                        getObjectClassName() + " Query: " + name);
                }

                String sql = (String) driver.generate(ejbQuery, visitor);
                String retType = ejbQuery.getQueryJavaReturnType();
                List inputs = ejbQuery.getInputParams();
                queries.put(name, new Query(name, sql, retType));
                // Both maps use the same key, which is how parseQueryParameters finds the inputs
                // of a query.
                parameters.put(name, inputs);
                if (Trace.persistence) {
                    Trace.trace("\nGreylockMetaData.initQueries.Query: " + name + " SQL-> " +
                        sql);
                }
            }
        }
    }

    /**
     * Throws NullPointerException if initQueries has not run or queryName is unknown, since the
     * parameter list is then null.
     */
    public Object[] parseQueryParameters(String queryName, Object[] args)
        throws Exception {
        List ret = new ArrayList();
        Iterator params = ((List) parameters.get(queryName)).iterator();
        while (params.hasNext()) {
            InputParam input = (InputParam) params.next();
            // Parameter indexes are 1-based, so input ?2 reads args[1].
            int index = input.getParamIndex().intValue() - 1;
            // An entity-interface argument that ObjectUtil.isObjectPrimitive does not accept is
            // expanded into one value per listed field, so an argument with fields id and name
            // contributes two values.
            if ((input.isLocalInterface() || input.isRemoteInterface()) &&
                    !ObjectUtil.isObjectPrimitive(args[index])) {
                Iterator iter = input.getFields().iterator();
                while (iter.hasNext()) {
                    String name = (String) iter.next();
                    ret.add(ObjectUtil.getValue(args[index], name));
                }
            } else {
                ret.add(args[index]);
            }
        }

        // Values follow the order of the query's input parameters, not the order of args.
        return ret.toArray();
    }

    public String getObjectClassName() {
        return objectClassName;
    }

    public void setObjectClassName(String objectClassName) {
        this.objectClassName = objectClassName;
    }

    public String getPrimaryKeyClassName() {
        return primaryKeyClassName;
    }

    public void setPrimaryKeyClassName(String primaryKeyClassName) {
        this.primaryKeyClassName = primaryKeyClassName;
    }

    public Iterator getPersistentFields() {
        return persistentFields.iterator();
    }

    public void setPersistentFields(List persistentFields) {
        this.persistentFields = persistentFields;
    }

    public Iterator getReferencedFields() {
        return referencedFields.iterator();
    }

    public void setReferencedFields(List referencedFields) {
        this.referencedFields = referencedFields;
    }

    public PersistentField getPrimaryKeyField() {
        return primaryKeyField;
    }

    public void setPrimaryKeyField(PersistentField primaryKeyField) {
        this.primaryKeyField = primaryKeyField;
    }

    public static DBPropertyDef getPropertyDef(String javaType) {
        // Any type name not in the table, null included, falls back to "object".
        String gType = (String) propertyTypes.get(javaType);
        if (gType != null) {
            return new DBPropertyDef(gType);
        } else {
            return new DBPropertyDef("object");
        }
    }
}
