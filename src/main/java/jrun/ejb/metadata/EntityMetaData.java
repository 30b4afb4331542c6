package jrun.ejb.metadata;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jrun.deployment.DeploymentException;
import jrun.ejb.EntityGenerator;
import jrun.ejb.ejbql.EjbQLDriver;
import jrun.ejb.ejbql.EjbQLQuery;

import solberel.compiler.JavaCompiler;
import solberel.persistence.Constants;
import solberel.persistence.JDBCMappingsMetaData;
import solberel.persistence.StoreManagerMetaData;
import solberel.util.ClassUtil;
import solberel.util.CompositeClassLoaderChild;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * The metadata that stores information about an entity bean.
 */
public class EntityMetaData extends ClientInvokableMetaData implements Constants
{
	public static final String COMMIT_OPTION_A = "A";
	public static final String COMMIT_OPTION_B = "B";
	public static final String COMMIT_OPTION_C = "C";

	/**
	 * CMP version 2.x.
	 */
	public static final String CMP_2_VERSION = "2.x";

	/**
	 * CMP version 1.x.
	 */
	public static final String CMP_1_VERSION = "1.x";

	private static final String[] cmpVersion_values = { 
		CMP_1_VERSION, CMP_2_VERSION
	};

	public static final String BEAN = "Bean";
	public static final String CONTAINER = "Container";

	private static final String[] persistenceType_values = {
		BEAN, CONTAINER
	};

	private String primKeyClass;
	private String persistenceType;
	private String primkeyField;
	private boolean reentrant;
	/**
	 * Beans that never set a version are treated as CMP 1.x.
	 */
	private String cmpVersion = CMP_1_VERSION;
	private String abstractSchemaName;
	
	/**
	 * The list of CMP fields.
	 *
	 * <p>An entity bean has zero or more CMP fields. Each field is represented by a {@link
	 * CMPFieldMetaData} instance.</p>
	 */
	private List cmpFieldMetaData = new ArrayList();
	
	/**
	 * The list of Additional Query Methods.
	 *
	 * <p>An entity bean has zero or more Additional Query Methods. Each query method is represented by a {@link
	 * QueryMetaData} instance.</p>
	 */
	private List queryMetaData = new ArrayList();
	
	/**
	 * The relationship roles of this entity bean that have a CMR field.
	 */
	private transient List cmrFieldRoles = new ArrayList();

	private transient EjbQLDriver ejbqlDriver;
	private transient Map parsedEJBQLQueries = new HashMap();
	
	/**
	 * A collection of all primary key fields for this entity bean.
	 */
	private transient List primaryKeyFields = new ArrayList();
	
	private transient List foreignKeyFields = new ArrayList();
	
	/**
	 * The collection of all relationships (of type {@link EJBRelationMetaData})
	 * that this bean is associated with.
	 */
	private transient Set relationships = new HashSet();
	
	/**
	 * The collection of all CMR fields that this bean is associated with.
	 */
	private transient Map cmrFields = new HashMap();
	private transient boolean compiled = false;
	private transient File directory;
	private transient String unknownPrimaryKeyFieldName = null;
	
	/**
	 * Construct
	 * add new Acronym CMP and QL
	 */
	public EntityMetaData()
	{
		// These names are registered as acronyms in addition to those set up by the superclass
		// constructor.
		addAcronym("CMP");
		addAcronym("QL");
	}
	
	/**
	 * Adds a CMP field to this entitiy bean.
	 *
	 * @param cmpFieldMetaData
	 *      The container-managed persistence field to add.
	 */
	public void addCMPField(CMPFieldMetaData cmpFieldMetaData)
	{
		this.cmpFieldMetaData.add(cmpFieldMetaData);
	}
	
	/**
	 * Adds a query to the collection of query meta data.
	 *
	 * @param queryMetaData
	 *      The query meta data to add.
	 */
	public void addQuery(QueryMetaData queryMetaData) {
		this.queryMetaData.add(queryMetaData);
	}
	
	/**
	 * Adds the specified relationship to this <code>EntityMetaData</code>'s collection of
	 * relationships.
	 *
	 * @param ejbRelationMetaData
	 *           The relationship to add.
	 */
	public void addRelationship(EJBRelationMetaData ejbRelationMetaData)
	{
		relationships.add(ejbRelationMetaData);
	}
	
	/**
	 * Creates a query meta data representing the implied query method
	 * generated for an EJB relationship. The method is named
	 * <code>jrun&lt;fieldname&gt;</code>, takes the local (or remote) interface
	 * of the related bean and returns a collection.
	 *
	 * @param ejbName name of the related bean
	 * @param cmrFieldMetaData the cmr field meta data
	 * @param multiplicity the multiplicity of the related role
	 * @return the related query meta data
	 */
	protected QueryMetaData createRelatedQueryMetaData(String ejbName, CMRFieldMetaData cmrFieldMetaData, String multiplicity) throws DeploymentException
	{
		EntityMetaData sinkEntityMetaData = (EntityMetaData) getEJBJarMetaData().getEnterpriseBean(ejbName);
		String fieldName = cmrFieldMetaData.getCMRFieldName();
		
		QueryMetaData queryMetaData = new QueryMetaData();
		
		// initialize the query method meta data for this query meta data
		QueryMethodMetaData queryMethodMetaData = new QueryMethodMetaData();
		// The implied finder name is "jrun" plus the CMR field name, so field "lines" yields
		// "jrunlines". initEJBQLQueries and getQuery look queries up by this name.
		queryMethodMetaData.setMethodName("jrun" + fieldName);
		queryMethodMetaData.setReturnType(Collection.class);
		queryMetaData.setQueryMethodMetaData(queryMethodMetaData);
		
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try
		{
			// initialize the parameter types for this query method meta data
			if (getLocal() != null)
				queryMetaData.setResultTypeMapping("Local");
			else
				queryMetaData.setResultTypeMapping("Remote");
			Class[] parameterTypes = null;
			// The single parameter is the related bean's local interface when it has one,
			// otherwise its remote interface. Both are loaded through the context class loader, so
			// a missing class fails deployment.
			if (sinkEntityMetaData.getLocal() != null)
				parameterTypes = new Class[] { classLoader.loadClass(sinkEntityMetaData.getLocal()) };
			else
				parameterTypes = new Class[] { classLoader.loadClass(sinkEntityMetaData.getRemote()) };
			queryMethodMetaData.setParameterTypes(parameterTypes);
		}
		catch (ClassNotFoundException exception)
		{
			throw new DeploymentException(exception);
		}
		
		String ejbql = null;
		// A related role of multiplicity "One" (any case) holds a single reference, so the field
		// is compared with the parameter directly. Any other value treats the field as a
		// collection and matches through an IN member. For schema "Order" and field "lines" that
		// gives "... From Order AS a, IN(a.lines) b WHERE b = ?1".
		if ("One".equalsIgnoreCase(multiplicity))
			ejbql = "Select OBJECT(a) From " + abstractSchemaName + " a WHERE a." + fieldName + " = ?1";
		else
			ejbql = "Select OBJECT(a) From " + abstractSchemaName + " AS a, IN(a." + fieldName + ") b WHERE b = ?1";		
		queryMetaData.setEJBQL(ejbql);
		
		return queryMetaData;
	}
	
	/**
	 * @return the name of the abstract schema. used in EJB-QL
	 */
	public String getAbstractSchemaName()
	{
		return abstractSchemaName;
	}
	
	/**
	 * Unknown primary key field name.<br>
	 *
	 * The name of the generated field that represents the primary key
	 * of an entity bean whose primary key class is unknown.
	 *
	 * @return the name of the unknown primary key field
	 */
	public String getUnknownPrimaryKeyFieldName()
	{
		if (unknownPrimaryKeyFieldName == null)
		{
			unknownPrimaryKeyFieldName = "jrunKey";
			// First call fixes the name and caches it. If "jrunKey" already names a CMP field, a
			// "1" is appended until the name is free: "jrunKey", then "jrunKey1", then
			// "jrunKey11". Later calls return the cached value even if fields change.
			while (getCMPField(unknownPrimaryKeyFieldName) != null)		// ensure unique field name if jrunKey already exist
			{
				unknownPrimaryKeyFieldName += 1;
			}
		}
		return unknownPrimaryKeyFieldName;
	}
	
	/**
	 * The CMP field that has the fieldName equals to this field name
	 *
	 * @param fieldName
	 * @return The CMP field that has the fieldName equals to this field name
	 */
	public CMPFieldMetaData getCMPField(String fieldName)
	{
		Iterator cmps = cmpFieldMetaData.iterator();
		CMPFieldMetaData retVal = null;
		while (cmps.hasNext())
		{
			CMPFieldMetaData cmp = (CMPFieldMetaData) cmps.next();
			// The first CMP field whose field name matches is returned, or null when none matches.
			if (cmp.getFieldName().equals(fieldName))
			{
				retVal = cmp;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * The collection of container-managed persistence fields.
	 *
	 * @return An iterator over the CMP field meta data.
	 */
	public Iterator getCMPFields()
	{
		return cmpFieldMetaData.iterator();
	}
	
	/**
	 * Get the list of CMP fields.
	 *
	 * <p>An entity bean has zero or more CMP fields. Each field is represented by a {@link
	 * CMPFieldMetaData} instance.
	 *
	 * @return		A list of CMP field meta data.
	 */
	public List getCMPFieldList()
	{
		return cmpFieldMetaData;
	}
	
	/**
	 * Returns the CMP version used.
	 *
	 * @return '2.x' or '1.x'
	 */
	public String getCMPVersion()
	{
		return cmpVersion;
	}
	
	/** @return the collection CMR fields */
	public Map getCmrFields()
	{
		return cmrFields;
	}
	
	/**
	 * List of CMR Fields
	 *
	 * @return A List of EJBRelationshipRoleMetaData which have a CMR Field meta data not null
	 */
	public List getCmrFieldRoles()
	{
		return cmrFieldRoles;
	}
	
	/**
	 * The locking mode/isolation level used by Entity Bean.<br>
	 *
	 * Valid values are:<br>
	 * A	Container can hold an exclusive lock on the entity object.<br>
	 * B	Container does not acquire the exclusive lock for multiple clients calling on the home
	 *     	and object interfaces of the same entity object in the scope of the same transaction.<br>
	 * C	Container has the same functionality as option B. The only difference is that the
	 * 		container calls ejbLoad at the beginning of each transaction.<br>
	 *
	 * @return locking mode
	 */
	public String getCommitOption()
	{	
		jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData) getJRunMetaData();
		return jrunEntityMetaData.getCommitOption();
	}
	
	/**
	 * Get the default data source.  This is obtained from the deployment descriptor file.
	 *
	 * @return	Name of the default data source.
	 */
	public String getDefaultDataSource()
	{
		return getEJBJarMetaData().getDefaultDataSource();
	}
	
	/**
	 * The foreign key fields for this entity
	 *
	 * @return An iterator over the foreign key fields
	 */
	public Iterator getForeignKeyFields()
	{
		return foreignKeyFields.iterator();
	}
	
	public Map getParsedEJBQLQueries()
	{
		return parsedEJBQLQueries;
	}
	
	/**
	 * Get the persistence type for this entity bean.
	 *
	 * @return		<code>Bean</code> for bean-managed persistence (BMP),
	 *			<code>Container</code> for container-managed persistence (CMP).
	 */
	public String getPersistenceType()
	{
		return persistenceType;
	}
	
	/**
	 * Gets the fully qualified name of the primary key class.
	 *
	 * @return The primary key class.
	 */
	public String getPrimKeyClass()
	{
		return primKeyClass;
	}
	
	public String getPrimKeyField()
	{
		return primkeyField;
	}
	
	/**
	 * This method returns the class of the primary key.
	 *
	 * 3 cases:
	 *      1- pk class set to java.lang.Object
	 *				We return the Object class.
	 *      2- no pk field defined
	 *				We try to load the defined pk class.
	 *      3- pk field defined
	 *				We return the class of the defined field.
	 *
	 * @return The class of the primary key
	 */
	public Class getPrimaryKeyClass() throws DeploymentException
	{
		Class primaryKeyClass = null;
		
		// Keys of unknown type are reported as Object. With a primkey field, the key class is that
		// field's declared type. When the named key class cannot be loaded, the method returns
		// null.
		if (isPrimaryKeyClassUnknown() == true)
			primaryKeyClass = Object.class;
		else if (primkeyField == null)
		{
			try {
				ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
				primaryKeyClass = classLoader.loadClass(primKeyClass);
			}
			catch (ClassNotFoundException e)
			{
				/// TODO Should set a DeploymentException
			}
		}
		else
		{
			CMPFieldMetaData cmpFieldMetaData = getCMPField(primkeyField);
			// The CMP field is found by getFieldName, and its reflected field must already be set
			// by initCMPFields.
			primaryKeyClass = cmpFieldMetaData.getField().getType();
		}
		
		return primaryKeyClass;
	}
	
	/**
	 * Returns the CMPFieldMetaData corresponding to a primary key field
	 *
	 * @param fieldname
	 * @return The CMPFieldMetaData corresponding to a primary key field
	 */
	public CMPFieldMetaData getPrimaryKeyField(String fieldname)
	{
		Iterator iterator = primaryKeyFields.iterator();
		CMPFieldMetaData retVal = null;
		while (iterator.hasNext())
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData) iterator.next();
			// Primary key fields are matched by getName, whereas getCMPField matches by
			// getFieldName.
			if (cmpFieldMetaData.getName().equals(fieldname))
			{
				retVal = cmpFieldMetaData;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * @return The List of PK fields CMPFieldMetaData
	 */
	public Iterator getPrimaryKeyFields()
	{
		return primaryKeyFields.iterator();
	}
	
	/**
	 * This method gets the collection of Queries defined.
	 *
	 * @return A collection of EJB-QL query meta data.
	 */
	public Iterator getQueries()
	{
		return queryMetaData.iterator();
	}
	
	public QueryMetaData getQuery(String queryMethodName)
	{
		QueryMetaData queryMetaData;
		
		QueryMetaData retVal = null;
		Iterator iterator = getQueries();
		while (iterator.hasNext())
		{
			queryMetaData = (QueryMetaData) iterator.next();
			QueryMethodMetaData queryMethodMetaData = queryMetaData.getQueryMethodMetaData();
			// The first query whose method name matches exactly is returned, or null. Implied
			// relationship queries are found under their "jrun" prefixed names.
			if (queryMethodMetaData.getMethodName().equals(queryMethodName))
			{
				retVal = queryMetaData;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * The collection of all relationships that this bean is associated with
	 * (as either a one-to-many or many-to-one relationship).
	 *
	 * @return The set of relationships for this entity bean.
	 */
	public Set getRelationships()
	{
		return relationships;
	}
	/**
	 * The collection of all cmp2 beans in the ejb-jar.xml
	 *
	 * @return The list of container-managed CMP 2.x entity beans of the ejb-jar.
	 */
	public List getEjbJarCmp20Beans()
	{
		List cmp20Beans = new ArrayList();
		Iterator iterator = getEJBJarMetaData().getEnterpriseBeans();
		while (iterator.hasNext())
		{
			EJBMetaData bean = (EJBMetaData) iterator.next();
			if (bean.isEntity() == true)
			{
				EntityMetaData entity = (EntityMetaData) bean;
				// Only container-managed 2.x entities of the whole ejb-jar are collected; this
				// bean is included when it qualifies.
				if ((entity.isContainerManaged() == true) && (entity.isCMP20() == true))
					cmp20Beans.add(bean);
			}
		}
		return cmp20Beans;
	}
	
	/**
	 * The jrun mapping meta data for this entity bean.
	 * This contains all jrun specifics regarding mapping to back-end store.
	 *
	 * @return		The JDBC meta data instance
	 */
	public StoreManagerMetaData getStoreMetaData()
	{
		jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData)getJRunMetaData();
		return jrunEntityMetaData.getJDBCMappingsMetaData();
	}
	
	/**
	 * Indicates whether this entity bean has any relationships.
	 *
	 * @return		<code>true</code> if this bean has one or more
	 *			relationships, <code>false</code> otherwise.
	 */
	public boolean hasRelationships()
	{
		return relationships.size() > 0;
	}
	
	/**
	 * Perform basic initialization.
	 *
	 * @exception DeploymentException		Unable to initialize
	 */
	@Override
	public void init() throws DeploymentException
	{
		super.init();
		initBeanClass();
		
		try
		{
			if (isContainerManaged() == true)
			{
				// TODO should check if we need to do it for all CMP
				initPrimaryKeyFields();

				initCMPFields();
				
				// Only CMP 1.x beans build their JDBC mappings here. CMP 2.x beans instead resolve
				// CMR fields and query methods.
				if (isCMP11() == true)
				{	
					jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData)getJRunMetaData();
					jrunEntityMetaData.initJDBCMappings();
				}
				
				if (isCMP20() == true)
				{
					initCMRFields();
					initQueries();
				}
			}
		}
		catch (DeploymentException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DeploymentException(e.getMessage(), e);
		}
	}
	
	@Override
	public void initBeanClass() throws DeploymentException
	{
		super.initBeanClass();
		if (Modifier.isAbstract(getBeanClass().getModifiers()) == true)
		{
			// bean class is abstract, we need to create an implementation
			try {
				// The directory is resolved and created once and then reused by later calls.
				if (directory == null)
				{
					directory = new File(getEJBJarMetaData().getTemporaryDirectory());
					
					if (directory.exists() == false)
						directory.mkdirs();
				}
				
				ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
				// The temporary directory is added to a composite class loader so the generated
				// class can be loaded below. With any other loader, loadClass has to find it by
				// other means.
				if (classLoader instanceof CompositeClassLoaderChild)
				{
					URL url = directory.getCanonicalFile().toURL();
					((CompositeClassLoaderChild)classLoader).addURLs(new URL[] {url});					
				}
				
				Package beanPackage = getBeanClass().getPackage();
				// The generated class name is derived from the bean class. For example.OrderBean
				// this gives package "jrun.example" and class "jrun.example.JRunOrderBean". A bean
				// in the default package goes into package "jrun".
				String packageName = "jrun";
				if (beanPackage != null)
					packageName += "." + beanPackage.getName();				
				
				String beanClassName = getBeanClass().getName();
				String className = beanClassName.substring(beanClassName.lastIndexOf(".") + 1, beanClassName.length());
				String fullClassName = packageName + ".JRun" + className;
				
				// The abstract bean is generated and compiled only once per instance. Later calls
				// skip straight to loading the class by its derived name.
				if (compiled == false)
				{
					File javaFile = EntityGenerator.generate(this, directory, packageName);
					JavaCompiler javaCompiler = new JavaCompiler(getEJBJarMetaData().getTemporaryDirectory());
					javaCompiler.compile(javaFile.toString(), fullClassName);
					compiled = true;
				}

				Class beanClass = classLoader.loadClass(fullClassName);
				// After this line getBeanClass returns the generated concrete subclass, so later
				// steps in init see the implementation, not the abstract class.
				setBeanClass(beanClass);
			}
			catch (Exception exception)
			{
				throw new DeploymentException(exception.getMessage(), exception);
			}
		}
	}
	
	/**
	 * Initialize the CMP fields of this entity bean.
	 */
	public void initCMPFields() throws Exception
	{
		Iterator iterator = cmpFieldMetaData.iterator();
		while (iterator.hasNext())
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData) iterator.next();
			cmpFieldMetaData.init(getBeanClass());
		}
	}
	
	/**
	 * Initialize the CMR fields of this entity bean.
	 */
	public void initCMRFields() throws Exception
	{
		// Every role whose owner has this bean's EJB name is this bean's side; a self-relation
		// gives two.
		List myroles = new ArrayList();
		for (Iterator iterator = relationships.iterator(); iterator.hasNext();)
		{
			EJBRelationMetaData rd = (EJBRelationMetaData) iterator.next();
			if (rd.getSourceEJBRelationshipRoleMetaData().getOwner().getEJBName().equals(getEJBName()))
				myroles.add(rd.getSourceEJBRelationshipRoleMetaData());
			if (rd.getSinkEJBRelationshipRoleMetaData().getOwner().getEJBName().equals(getEJBName()))
				myroles.add(rd.getSinkEJBRelationshipRoleMetaData());
		}
		for (Iterator iterator = myroles.iterator(); iterator.hasNext();)
		{
			EJBRelationshipRoleMetaData myrole = (EJBRelationshipRoleMetaData) iterator.next();
			
			CMRFieldMetaData cmrFieldMetaData = myrole.getCMRFieldMetaData();
			if (cmrFieldMetaData != null)
			{
				cmrFieldRoles.add(myrole);
				EntityMetaData partner = myrole.getPartner().getOwner();
				
				// The target of a CMR field must support local interfaces. Otherwise a
				// RuntimeException is thrown, which init wraps in a DeploymentException.
				if (!(partner.isLocalInterfacesSupported() == true || 
						myrole.getCMRFieldMetaData() == null))
					throw new RuntimeException("No local interface for target bean of CMR field");
				
				// The reflective field is looked up on the owner's bean class. After initBeanClass
				// that may be the generated subclass.
				cmrFieldMetaData.setField(ClassUtil.getField(myrole.getOwner().getBeanClass(), cmrFieldMetaData.getCMRFieldName()));
				cmrFieldMetaData.setRelatedBean(partner);
				// CMR fields are keyed by name, so a second field with the same name replaces the
				// first in the map. It is still listed in cmrFieldRoles.
				cmrFields.put(cmrFieldMetaData.getCMRFieldName(), cmrFieldMetaData);
			}
		}
	}
	 
	public void initQueries() throws Exception
	{
		QueryMetaData query;
		
		for (Iterator iter = queryMetaData.iterator(); iter.hasNext();)
		{
			query = (QueryMetaData) iter.next();
			initQueryMethodMetaData(query.getQueryMethodMetaData());
		}
	}
	
	public void initQueryMethodMetaData(QueryMethodMetaData methodMetaData) throws DeploymentException
	{
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		
		String methodName = methodMetaData.getMethodName();
		Object[] types = methodMetaData.getMethodParamsMetaData().getMethodParamArray();
		
		// ejbSelect<method> is looked up in the bean class
		if (methodName.startsWith("ejbSelect") == true)
		{
			try {
				Method queryMethod = ClassUtil.findMethod(getBeanClass(), methodName, types, classLoader);
				methodMetaData.setParameterTypes(queryMethod.getParameterTypes());
				methodMetaData.setReturnType(queryMethod.getReturnType());
			}
			catch (ClassNotFoundException e)
			{
				String message = RB.getString(this, "EntityMetaData.ParameterNotFound", methodName);
				throw new DeploymentException(message);
			}
			catch (NoSuchMethodException e)
			{
				String message = RB.getString(this, "EntityMetaData.EJBSelectNotFound", methodName, getEJBClass());
				throw new DeploymentException(message);
			}
		}
		else // extract parameter information to help us look up the query method in the interface class
		{	
			// find the interface declaring the method if none was given
			if (methodMetaData.getMethodIntf() == null)
				methodMetaData.setMethodIntf(lookupMethodInterface(methodMetaData));
			
			// finder methodName
			// TODO Unify methods here..
			String interfaceName = null;
			// The interface name is compared without regard to case. Home and Remote mark the
			// method remote; LocalHome and Local mark it local.
			if ("Home".equalsIgnoreCase(methodMetaData.getMethodIntf()))
			{
				interfaceName = getHome();
				methodMetaData.setRemote(true);
			}
			else if ("LocalHome".equalsIgnoreCase(methodMetaData.getMethodIntf()))
			{
				interfaceName = getLocalHome();
				methodMetaData.setLocal(true);
			}
			else if ("Remote".equalsIgnoreCase(methodMetaData.getMethodIntf()))
			{
				interfaceName = getRemote();
				methodMetaData.setRemote(true);
			}
			else if ("Local".equalsIgnoreCase(methodMetaData.getMethodIntf()))
			{
				interfaceName = getLocal();
				methodMetaData.setLocal(true);
			}
			
			Class interfaceClass = null;
			try {
				interfaceClass = classLoader.loadClass(interfaceName);
			}
			catch (ClassNotFoundException e)
			{
				String message = RB.getString(this, "EntityMetaData.InterfaceNotFound", interfaceName);
				throw new DeploymentException(message);
			}
			
			try
			{
				Method queryMethod = ClassUtil.findMethod(interfaceClass, methodName, types, classLoader);
				methodMetaData.setParameterTypes(queryMethod.getParameterTypes());
				methodMetaData.setReturnType(queryMethod.getReturnType());
			}
			catch (ClassNotFoundException e)
			{
				throw new DeploymentException(e.getMessage());
			}
			catch (NoSuchMethodException e)
			{
				String message = RB.getString(this, "EntityMetaData.FinderNotFound", methodName, interfaceName);
				throw new DeploymentException(message);
			}
		}
	}
	
	/**
	 * Determines the primary key fields of this bean.
	 *
	 * Behavior according to the bean:
	 *  - pk field defined
	 *      => the CMP field of that name is the primary key field
	 *  - unknown pk class (java.lang.Object)
	 *      => we generate an internal pk field (called jrunKey) and add it
	 *         to the CMP fields.
	 *  - pk class defined
	 *      => every CMP field matching a public field of the pk class is a
	 *         primary key field
	 *
	 * @exception Exception		Failed to do initialization
	 */
	private void initPrimaryKeyFields() throws Exception
	{
		getBeanClass();
		if (primkeyField == null)
		{
			// A primary key class of exactly "java.lang.Object" means the key is unknown. A
			// synthetic CMP field is created and recorded both as the only primary key field and
			// as a CMP field.
			if (isPrimaryKeyClassUnknown() == true)
			{
				// case of no pk class defined
				// We now generate an internal pk field to handle finder by pk
				primkeyField = getUnknownPrimaryKeyFieldName();
			
				CMPFieldMetaData jrunKey = new CMPFieldMetaData();
				jrunKey.setName(primkeyField);
				jrunKey.init(getBeanClass());
				
				primaryKeyFields.add(jrunKey);
				cmpFieldMetaData.add(jrunKey);
			}
			else
			{
				try
				{
					ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
					Class primaryKeyClass = classLoader.loadClass(primKeyClass);
					Iterator iterator = cmpFieldMetaData.iterator();
					while (iterator.hasNext())
					{
						CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData) iterator.next();
						// With an explicit key class and no primkey field, a CMP field becomes a
						// key field only when the key class has a public field of the same name.
						// With no match the key field list stays empty.
						Field field = ClassUtil.getField(primaryKeyClass, cmpFieldMetaData.getName());
						if ((field != null) && (Modifier.isPublic(field.getModifiers()) == true))
							primaryKeyFields.add(cmpFieldMetaData);
					}
				}
				catch (ClassNotFoundException e)
				{
					String message;
					
					message = RB.getString(this, "EntityMetaData.PrimaryKeyClassNotFound", primKeyClass);
					throw new DeploymentException(message);
				}
			}
		}
		else
		{
			// A declared primkey field must name an existing CMP field, otherwise deployment
			// fails.
			CMPFieldMetaData cmpFieldMetaData = getCMPField(primkeyField);
			if (cmpFieldMetaData == null)
			{
				String message = RB.getString(this, "EntityMetaData.PrimaryKeyCMPFieldNotFound", primkeyField);
				throw new DeploymentException(message);
			}
			primaryKeyFields.add(cmpFieldMetaData);
		}
	}
	
	// Post initialization methods ---------------------------------------------
	
	/**
	 *	Finds related rolemetadata and fill the query meta data list
	 */
	public void initRelationships() throws DeploymentException
	{
		EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData;
		RelationshipRoleSourceMetaData sourceRelationshipRoleSourceMetaData;
		String sourceEJBName;
		CMRFieldMetaData sourceCMRFieldMetaData;
		EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData;
		RelationshipRoleSourceMetaData sinkRelationshipRoleSourceMetaData;
		String sinkEJBName;
		CMRFieldMetaData sinkCMRFieldMetaData;
		QueryMetaData queryMetaData;
		
		Iterator iterator = relationships.iterator();
		while (iterator.hasNext())
		{
			EJBRelationMetaData ejbRelationMetaData = (EJBRelationMetaData) iterator.next();
			sourceEJBRelationshipRoleMetaData = ejbRelationMetaData.getSourceEJBRelationshipRoleMetaData();
			sourceRelationshipRoleSourceMetaData = sourceEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
			sourceEJBName = sourceRelationshipRoleSourceMetaData.getEJBName();
			sourceCMRFieldMetaData = sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			sinkEJBRelationshipRoleMetaData = ejbRelationMetaData.getSinkEJBRelationshipRoleMetaData();
			sinkRelationshipRoleSourceMetaData = sinkEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
			sinkEJBName = sinkRelationshipRoleSourceMetaData.getEJBName();
			sinkCMRFieldMetaData = sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			
			// Only one-directional relationships get an implied query, and only on the bean that
			// owns the one CMR field. A relationship with CMR fields on both sides, or on neither,
			// adds nothing.
			if (sourceCMRFieldMetaData == null && sinkCMRFieldMetaData != null)
			{
				if (getEJBName().equals(sinkEJBName))
				{
					// The multiplicity passed is that of the opposite role, the one without a CMR
					// field.
					queryMetaData = createRelatedQueryMetaData(sourceEJBName, sinkCMRFieldMetaData, sourceEJBRelationshipRoleMetaData.getMultiplicity());
					// Implied queries are appended to the same list as declared ones, so
					// getQueries and initEJBQLQueries also see them.
					this.queryMetaData.add(queryMetaData);
				}
			}
			
			if (sinkCMRFieldMetaData == null && sourceCMRFieldMetaData != null)
			{
				if (getEJBName().equals(sourceEJBName))
				{
					queryMetaData = createRelatedQueryMetaData(sinkEJBName, sourceCMRFieldMetaData, sinkEJBRelationshipRoleMetaData.getMultiplicity());
					this.queryMetaData.add(queryMetaData);
				}
			}
		}
	}
	
	/**
	 * Gets the <code>alwaysDirty</code> property of this entity.
     *
	 * @return		Boolean value for this entity.
	 */
	public boolean isAlwaysDirty()
	{
		jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData)getJRunMetaData();
		return jrunEntityMetaData.isAlwaysDirty();
	}
	
	/**
	 * Indicates whether the persistence type is bean
	 *
	 * @return <code>true</code> if persistence type bean, <code>false</code> otherwise.
	 */
	public boolean isBeanManaged()
	{
		// The comparison ignores case, so "bean" also counts as bean-managed.
		return "Bean".equalsIgnoreCase(persistenceType);
	}
	
	/**
	 * @param cmpFieldName
	 * @return			<code>true</code> if the field is a CMP field, <code>false</code>
	 * 					otherwise.
	 */
	public boolean isCMPField(String cmpFieldName)
	{
		boolean isCMPField = false;
		Iterator iterator = getCMPFields();
		while (iterator.hasNext())
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData) iterator.next();
			if (cmpFieldMetaData.getFieldName().equals(cmpFieldName))
			{
				isCMPField = true;
				break;
			}
		}

		return isCMPField;
	}
	
	/**
	 * Indicates whether the primary key class is assigned value java.lang.Object
	 *
	 * @return 		<code>true</code> if primary key class is assigned value java.lang.Object, <code>false</code> otherwise.
	 */
	public boolean isPrimaryKeyClassUnknown()
	{
		// True only for the exact string "java.lang.Object". Other names for the same class do not
		// count.
		return (primKeyClass.equals("java.lang.Object"));
	}
	
	/**
	 * Indicates whether is a CMP 2.0 bean
	 *
	 * @return 		<code>true</code> if the bean has cmp and cmpversion = 2, <code>false</code> otherwise.
	 */
	public boolean isCMP20()
	{
		// Both the version and the persistence type are compared without regard to case. A
		// bean-managed bean is neither CMP20 nor CMP11 whatever its version.
		return isContainerManaged() && CMP_2_VERSION.equalsIgnoreCase(cmpVersion);
	}
	
	/**
	 * Indicates whether is a CMP 1.0 bean
	 *
	 * @return 		<code>true</code> if the bean has cmp and cmpversion = 1, <code>false</code> otherwise.
	 */
	public boolean isCMP11()
	{
		return isContainerManaged() && CMP_1_VERSION.equalsIgnoreCase(cmpVersion);
	}
	
	/**
	 * Indicates whether the persistence type is container
	 *
	 * @return <code>true</code> if persistence type container, <code>false</code> otherwise.
	 */
	public boolean isContainerManaged()
	{
		return "Container".equalsIgnoreCase(persistenceType);
	}
	
	@Override
	public boolean isEntity()
	{
		return true;
	}
	
	@Override
	public boolean isMessageDriven() 
	{
		return false;
	}
	
	@Override
	public boolean isSession()
	{
		return false;
	}
	
	public boolean isReentrant()
	{
		return reentrant;
	}
	
	/**
	 * Lookup an interface method.
	 *
	 * @param methodMetaData		Method meta data
	 * @return the name of the interface declaring the method
	 */
	private String lookupMethodInterface(QueryMethodMetaData methodMetaData) throws DeploymentException
	{
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		
		String methodName = methodMetaData.getMethodName();
		Object[] types = methodMetaData.getMethodParamsMetaData().getMethodParamArray();
		String methodInterface = null;
		
		boolean found = false;
		
		// try Home interface
		if (getHome() != null)
		{
			Class homeInterface = null;
			try {
				homeInterface = classLoader.loadClass(getHome());
			}
			catch (ClassNotFoundException e)
			{
				String message = RB.getString(this, "EntityMetaData.InterfaceNotFound", getHome());
				throw new DeploymentException(message);
			}
			
			try {
				ClassUtil.findMethod(homeInterface, methodName, types, classLoader);
				methodInterface = "Home";
			}
			catch (ClassNotFoundException e)
			{
				throw new DeploymentException(e.getMessage());
			}
			catch (NoSuchMethodException e)
			{
				// Do nothing
			}
		}
		
		// try LocalHome interface
		if (methodInterface == null && getLocalHome() != null)
		{
			Class localHomeInterface = null;
			try {
				localHomeInterface = classLoader.loadClass(getLocalHome());
			}
			catch (ClassNotFoundException e)
			{
				String message = RB.getString(this, "EntityMetaData.InterfaceNotFound", getLocalHome());
				throw new DeploymentException(message);
			}
			
			try
			{
				ClassUtil.findMethod(localHomeInterface, methodName, types, classLoader);	
				methodInterface = "LocalHome";
			}
			catch (ClassNotFoundException e)
			{
				throw new DeploymentException(e.getMessage());
			}
			catch (NoSuchMethodException e)
			{
				// Do nothing
			}
		}
		
		// try the remote interface
		if (methodInterface == null && getRemote() != null)
		{
			Class remoteInterface = null;
			try {
				remoteInterface = classLoader.loadClass(getRemote());
			}
			catch (ClassNotFoundException e)
			{
				String message = RB.getString(this, "EntityMetaData.InterfaceNotFound", getRemote());
				throw new DeploymentException(message);
			}
			
			try
			{
				ClassUtil.findMethod(remoteInterface, methodName, types, classLoader);
				methodInterface = "Remote";
			}
			catch (ClassNotFoundException e)
			{
				throw new DeploymentException(e.getMessage());
			}
			catch (NoSuchMethodException e)
			{
				// Do nothing
			}
		}
		
		// try the local interface
		if (methodInterface == null && getLocal() != null)
		{
			Class localInterface = null;
			try {
				localInterface = classLoader.loadClass(getLocal());
			}
			catch (ClassNotFoundException e)
			{
				String message = RB.getString(this, "EntityMetaData.InterfaceNotFound", getLocal());
				throw new DeploymentException(message);
			}
			
			try
			{
				ClassUtil.findMethod(localInterface, methodName, types, classLoader);
				methodInterface = "Local";
			}
			catch (ClassNotFoundException e)
			{
				throw new DeploymentException(e.getMessage());
			}
			catch (NoSuchMethodException e)
			{
				// Do nothing
			}
		}
		
		// No declared interface has the method, so deployment fails.
		if (methodInterface == null)
		{
			String message = RB.getString(this, "EntityMetaData.MethodNotFound", methodName, getEJBName());
			throw new DeploymentException(message);
		}
		
		return methodInterface;
	}
	
	/**
     * Sets the <code>alwaysDirty</code> property of this entity.
	 */
	public void setAlwaysDirty(boolean isAlwaysDirty)
	{
		jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData)getJRunMetaData();
		jrunEntityMetaData.setAlwaysDirty(isAlwaysDirty);
	}
	
	/**
	 * Sets the EJBQL driver used by this entity bean.
	 *
	 * @param ejbqlDriver		The EjbQLDriver to set
	 */
	public void setEJBQLDriver(EjbQLDriver ejbqlDriver)
	{
		this.ejbqlDriver = ejbqlDriver;
	}
	
	/**
	 * Sets the abstract scheme name of this entity bean.
	 *
	 * @param abstractSchemaName		New abstract schema name
	 */
	public void setAbstractSchemaName(String abstractSchemaName)
	{
		this.abstractSchemaName = abstractSchemaName;
	}
	
	/**
	 * Set the CMP version to use.
	 *
	 * @param cmpVersion		CMP version (CMP_1_VERSION or CMP_2_VERSION)
	 */
	public void setCMPVersion(String cmpVersion)
	{
		this.cmpVersion = cmpVersion;
	}
	
	/**
	 * Sets the <code>commitOption</code> property.
	 *
	 * Valid values are:<br>
	 * A	Container can hold an exclusive lock on the entity object.<br>
	 * B	Container does not acquire the exclusive lock for multiple clients calling on the home
	 * 	and object interfaces of the same entity object in the scope of the same transaction.<br>
	 * C	Container has the same functionality as option B. The only difference is that the
	 * 	container calls ejbLoad at the beginning of each transaction.<br>
	 *
	 * @param		commitOption
	 */
	public void setCommitOption(String commitOption)
	{
		jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData)getJRunMetaData();
		jrunEntityMetaData.setCommitOption(commitOption);
	}
	
	/**
	 * @param jdbcMappingsMetaData		The JDBC mappings to set
	 */
	public void setJDBCMappingsMetaData(JDBCMappingsMetaData jdbcMappingsMetaData)
	{
		jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData)getJRunMetaData();
		jrunEntityMetaData.setJDBCMappingsMetaData(jdbcMappingsMetaData);
	}
	
	/**
	 * @param persistenceType		The persistence type to set
	 */
	public void setPersistenceType(String persistenceType)
	{
		this.persistenceType = persistenceType;
	}
	
	/**
	 * Sets the fully qualified name of the primary key class.
	 *
	 * @param primKeyClass		New primary key class
	 */
	public void setPrimKeyClass(final String primKeyClass)
	{
		this.primKeyClass = primKeyClass;
	}
	
	public void setPrimKeyField(String primkeyField)
	{
		this.primkeyField = primkeyField;
	}
	
	/**
	 * Sets indicator if this bean is reentrant or not.
	 *
	 * @param reentrant		The reentrant setting (<code>true</code> or <code>false</code>).
	 */
	public void setReentrant(final boolean reentrant)
	{
		this.reentrant = reentrant;
	}
	
	public EjbQLDriver getEjbqlDriver()
	{
		return this.ejbqlDriver;
	}

	/**
	 * Initializes all of the EJB-QL queries to see if they are valid.
	 *
	 * @exception DeploymentException
	 *       Thrown if the EJB-QL query was not properly formed.
	 */
	public void initEJBQLQueries() throws DeploymentException
	{
		EjbQLQuery parsedQuery ;
		Iterator names = getQueries();
		
		// Entries from an earlier run are discarded first, so the map holds only the current
		// queries.
		parsedEJBQLQueries.clear();
		try
		{
			while (names.hasNext())
			{
				QueryMetaData query = (QueryMetaData) names.next();
				// Queries are parsed by method name, and the EJBQL driver must be set before this
				// runs. Any failure aborts the whole pass, so the map then holds only the queries
				// parsed before the failure.
				parsedQuery = ejbqlDriver.parse(this, query.getQueryMethodMetaData().getMethodName());
				ejbqlDriver.validate(parsedQuery);
				if (Trace.persistence)
					Trace.trace("EntityMetaData.EJBQL " + query.getEJBQL() + " parsed and validated");
				parsedEJBQLQueries.put(query.getQueryMethodMetaData().getMethodName(), parsedQuery);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new DeploymentException(e);
		}
	}
}
