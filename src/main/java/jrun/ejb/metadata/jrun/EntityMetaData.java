/*
 * Builds the JDBC persistence mappings for one entity bean. From the bean's CMP fields, primary
 * key fields and CMR fields it writes SQL text for create-table, insert, load, find-by-key,
 * update, delete and drop-table, and pairs each statement with an ordered list of parameters and
 * result fields. initJDBCMappings is the entry point: it needs setEntityMetaData called first,
 * fills the shared JDBCMappingsMetaData, resolves the vendor type mapping, then runs each init*
 * method, each of which registers its named mapping only when none exists yet. Single-valued CMR
 * fields become key columns in the bean's own table, while collection-valued ones get a separate
 * relationship table and their own CMR statements.
 */
package jrun.ejb.metadata.jrun;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import jrun.deployment.DeploymentException;
import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.CMRFieldMetaData;

import solberel.persistence.CMRStatementMetaData;
import solberel.persistence.Constants;
import solberel.persistence.FieldsMetaData;
import solberel.persistence.JDBCMappingMetaData;
import solberel.persistence.JDBCMappingsMetaData;
import solberel.persistence.JRunDBMetaData;
import solberel.persistence.ParamMetaData;
import solberel.persistence.ParamsMetaData;
import solberel.persistence.PersistentField;
import solberel.persistence.StatementMetaData;
import solberel.persistence.TypeMappingMetaData;
import solberel.persistence.TypeMappingsMetaData;
import solberel.util.ClassUtil;
import solberel.util.RB;
import solberel.util.StringUtils;

/**
 * Holds per-bean persistence settings (commit option, always-dirty flag, JDBC mappings) plus
 * transient working state read while the mappings are generated; the parameter lists built here
 * follow the placeholder order written by the generate* methods, so each pair must change
 * together.
 */
public class EntityMetaData extends ClientInvokableMetaData implements Constants
{
	//=================================================================
	// Static Declarations
	//=================================================================
	public static final String COMMIT_OPTION_A = "A";
	public static final String COMMIT_OPTION_B = "B";
	public static final String COMMIT_OPTION_C = "C";

	//=================================================================
	// Member Variables
	//=================================================================
	private JDBCMappingsMetaData jdbcMappingsMetaData;
	/**
	 * Only stored and reported by this class; false unless setAlwaysDirty is called.
	 */
	private boolean alwaysDirty = false;
	private String commitOption = COMMIT_OPTION_B;
	/**
	 * Generic descriptor data for the same bean, read by every generate* and init* method; being
	 * transient it is null after Java deserialization and must be set again with setEntityMetaData
	 * before anything is generated.
	 */
	private transient jrun.ejb.metadata.EntityMetaData entityMetaData;
	/**
	 * Vendor type mapping found by initTypeMappingMetaData; while it is null, every init* method
	 * that checks it adds no mapping at all.
	 */
	private transient TypeMappingMetaData typeMappingMetaData = null;
	/**
	 * Cached result of needToAppendCMRField, set first thing in initJDBCMappings; the main-table
	 * generators read it to decide whether a separator goes between the CMP columns and the
	 * single-valued CMR key columns.
	 */
	private transient boolean needToAppendCMRFields = false;
	
	//=================================================================
	// Member Functions
	//=================================================================
	public EntityMetaData()
	{
		addAcronym("JDBC");
		addPackagePrefix("solberel.persistence");
	}
	
	/**
	 * Builds INSERT INTO table ( CMP columns , single-valued CMR key columns ) VALUES ( one ? per
	 * column ), with names quoted by surroundWithQuotes; initCreate adds parameters in this same
	 * order. Example: CMP fields id and name plus one single-valued CMR field customer whose
	 * related key is id give INSERT INTO T ( id , name , _customer_id ) VALUES ( ? , ? , ? ).
	 */
	public String generateCreateSQL() throws DeploymentException
	{
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ");
		sql.append( StringUtils.surroundWithQuotes(jdbcMappingsMetaData.getTableName()));
		sql.append(" ( ");

		for(Iterator iterator = entityMetaData.getCMPFields(); iterator.hasNext(); )
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();

			sql.append( StringUtils.surroundWithQuotes(cmpFieldMetaData.getFieldName()));

			if( iterator.hasNext())
				sql.append(" , ");
		}

		// generateCMRSQLColumns writes no leading separator, so the comma goes here only when at
		// least one single-valued CMR field will follow the CMP columns.
		if( needToAppendCMRFields )
			sql.append(" , ");

		generateCMRSQLColumns( sql, "names");

		sql.append(" ) VALUES ( ");

		// Second pass over the same CMP fields only counts them, writing one placeholder for each
		// column named in the first pass.
		for(Iterator iterator = entityMetaData.getCMPFields(); iterator.hasNext(); )
		{
			iterator.next();

			sql.append("?");

			if( iterator.hasNext())
				sql.append(" , ");
		}

		if( needToAppendCMRFields )
			sql.append(" , ");

		// In values mode each related key column becomes a bare placeholder, keeping the VALUES
		// count equal to the column count.
		generateCMRSQLColumns( sql, "values");

		sql.append(" )");
		return sql.toString();
	}

	/**
	 * Builds the INSERT for one row of a collection CMR field's relationship table
	 * _<schema>_<cmrfield>: the owner's primary key columns, then the related bean's key columns
	 * named _<cmrfield>_<keyfield>. initCreateCMR supplies the matching parameters, owner keys
	 * first and related keys second.
	 */
	public String generateCreateCMRSQL( CMRFieldMetaData cmrFieldMetaData) throws DeploymentException
	{
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ");
		sql.append( StringUtils.surroundWithQuotes( 
			buildCompoundName( entityMetaData.getAbstractSchemaName(), cmrFieldMetaData.getCMRFieldName())));
		sql.append(" ( ");

		for(Iterator iterator = entityMetaData.getPrimaryKeyFields(); iterator.hasNext(); )
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();

			sql.append( StringUtils.surroundWithQuotes(cmpFieldMetaData.getFieldName()));

			if( iterator.hasNext())
				sql.append(" , ");
		}

		// This separator is unconditional because an explicitly passed CMR field is always written
		// by generateCMRSQLColumns, even when it is collection-valued.
		sql.append(" , ");
		generateCMRSQLColumns( sql, "names", cmrFieldMetaData);
		sql.append(" ) VALUES ( ");

		for(Iterator iterator = entityMetaData.getPrimaryKeyFields(); iterator.hasNext(); )
		{
			iterator.next();
			sql.append("?");

			if( iterator.hasNext())
				sql.append(" , ");
		}

		sql.append(" , ");
		generateCMRSQLColumns( sql, "values", cmrFieldMetaData);
		sql.append(" )");
		return sql.toString();
	}

	/**
	 * Builds CREATE TABLE for the main table, giving each CMP column the SQL type that
	 * typeMappingMetaData reports for the Java type of the same-named field of the bean class,
	 * then the single-valued CMR key columns with their types. Needs typeMappingMetaData to be
	 * set, which initCreateTable checks before calling it.
	 */
	public String generateCreateTableSQL() throws DeploymentException 
	{
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append( StringUtils.surroundWithQuotes(jdbcMappingsMetaData.getTableName()));
		sql.append(" ( ");

		for(Iterator iterator = entityMetaData.getCMPFields(); iterator.hasNext(); )
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();
	
			sql.append( StringUtils.surroundWithQuotes(cmpFieldMetaData.getFieldName()));
			sql.append(" ");
				
			// The column type comes from reflection on the bean class, not from the descriptor, so
			// each CMP field name must match a field of the bean class or deployment fails with
			// DeploymentException.
			Field field = ClassUtil.getField( entityMetaData.getBeanClass(), cmpFieldMetaData.getFieldName());
			if( field == null )
			{
				String message = RB.getString( this,
															"EntityMetaData.NoSuchField",
															cmpFieldMetaData.getFieldName(),
															getEJBName() );
				throw new DeploymentException( message );
			}
				
			sql.append( typeMappingMetaData.getSQLTypeForJavaType( field.getType() ));

			if( iterator.hasNext())
				sql.append(" , ");
		}

		if( needToAppendCMRFields )
			sql.append(" , ");

		generateCMRSQLColumns( sql, "types");

		sql.append(" )");
		return sql.toString();
	}

	/**
	 * Builds CREATE TABLE for a collection CMR field's relationship table: the owner's primary key
	 * columns typed from the owner's bean class, then the related bean's key columns named
	 * _<cmrfield>_<keyfield> and typed from the related bean class.
	 */
	public String generateCreateTableCMRSQL( CMRFieldMetaData cmrFieldMetaData) throws DeploymentException
	{
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append( StringUtils.surroundWithQuotes( 
			buildCompoundName( entityMetaData.getAbstractSchemaName(), cmrFieldMetaData.getCMRFieldName() )));
		sql.append(" ( ");

		for(Iterator iterator = entityMetaData.getPrimaryKeyFields(); iterator.hasNext(); )
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();
	
			sql.append( StringUtils.surroundWithQuotes(cmpFieldMetaData.getFieldName()));
			sql.append(" ");
				
			Field field = ClassUtil.getField( entityMetaData.getBeanClass(), cmpFieldMetaData.getFieldName());
			if( field == null )
			{
				String message = RB.getString( this,
															"EntityMetaData.NoSuchField",
															cmpFieldMetaData.getFieldName(),
															getEJBName() );
				throw new DeploymentException( message );
			}
				
			sql.append( typeMappingMetaData.getSQLTypeForJavaType( field.getType() ));

			if( iterator.hasNext())
				sql.append(" , ");
		}

		sql.append(" , ");
		generateCMRSQLColumns( sql, "types", cmrFieldMetaData );

		sql.append(" )");
		return sql.toString();
	}

	/**
	 * Drops only the bean's main table; relationship tables are dropped by the CMR statements that
	 * initDeleteTable attaches to the same mapping.
	 */
	public String generateDeleteTableSQL()
	{
		StringBuffer sql = new StringBuffer();
		sql.append("DROP TABLE ");

		sql.append( StringUtils.surroundWithQuotes(jdbcMappingsMetaData.getTableName()));

		return sql.toString();
	}

	/**
	 * Drops the _<schema>_<cmrfield> relationship table of one collection CMR field.
	 */
	public String generateDeleteTableCMRSQL( CMRFieldMetaData cmrFieldMetaData )
	{
		StringBuffer sql = new StringBuffer();
		sql.append("DROP TABLE ");

		sql.append( StringUtils.surroundWithQuotes( 
			buildCompoundName( entityMetaData.getAbstractSchemaName(), cmrFieldMetaData.getCMRFieldName() )));

		return sql.toString();
	}

	/**
	 * Selects only the primary key columns, filtered by the primary key WHERE clause, so a row
	 * comes back only when the key exists; initFindByPrimaryKey declares the same key fields as
	 * both parameters and result fields.
	 */
	public String generateFindByPrimaryKeySQL()
	{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");

		Iterator iterator = entityMetaData.getPrimaryKeyFields();
		while( iterator.hasNext() )
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();
	
			sql.append( StringUtils.surroundWithQuotes(cmpFieldMetaData.getFieldName()));

			if( iterator.hasNext())
				sql.append(" , ");
		}

		sql.append(" FROM ");
		sql.append( StringUtils.surroundWithQuotes(jdbcMappingsMetaData.getTableName()));
		sql.append( generateWhereClause());
		return sql.toString();
	}

	/**
	 * Selects the CMP columns followed by the single-valued CMR key columns, in the order initLoad
	 * registers its result fields, with the primary key placeholders of the WHERE clause as its
	 * only parameters.
	 */
	public String generateLoadSQL() throws DeploymentException 
	{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");

		Iterator iterator = entityMetaData.getCMPFields(); 
		while( iterator.hasNext() )
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();
			sql.append( StringUtils.surroundWithQuotes(cmpFieldMetaData.getFieldName()));

			if( iterator.hasNext())
				sql.append(" , ");
		}

		if( needToAppendCMRFields )
			sql.append(" , ");

		generateCMRSQLColumns( sql, "names");

		sql.append(" FROM ");
		sql.append( StringUtils.surroundWithQuotes(jdbcMappingsMetaData.getTableName()));
		sql.append( generateWhereClause());
		return sql.toString();
	}

	/**
	 * Reads the related keys stored for one collection CMR field; the WHERE clause uses the
	 * owner's primary key column names, which the relationship table carries under the same names
	 * as generateCreateTableCMRSQL writes them.
	 */
	public String generateLoadCMRSQL( CMRFieldMetaData cmrFieldMetaData) throws DeploymentException
	{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		generateCMRSQLColumns( sql, "names", cmrFieldMetaData);
		sql.append(" FROM ");
		sql.append( StringUtils.surroundWithQuotes( 
			buildCompoundName( entityMetaData.getAbstractSchemaName(), cmrFieldMetaData.getCMRFieldName())));

		sql.append( generateWhereClause());
		return sql.toString();
	}

	/**
	 * Deletes all relationship rows of one owner for one collection CMR field; the store CMR
	 * statement lists this DELETE before the INSERT that writes the current rows.
	 */
	public String generateRemoveCMRSQL( CMRFieldMetaData cmrFieldMetaData)
	{
		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM ");

		sql.append( StringUtils.surroundWithQuotes( 
			buildCompoundName( entityMetaData.getAbstractSchemaName(), cmrFieldMetaData.getCMRFieldName())));

		sql.append( generateWhereClause());
		return sql.toString();
	}

	/**
	 * Deletes the bean's main row, matched by its primary key columns.
	 */
	public String generateRemoveSQL()
	{
		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM ");
		sql.append( StringUtils.surroundWithQuotes(jdbcMappingsMetaData.getTableName()));
		sql.append( generateWhereClause());
		return sql.toString();
	}

	/**
	 * Writes every CMP column and single-valued CMR key column as name = ?, then the WHERE clause,
	 * so placeholders run CMP fields, then CMR keys, then primary keys; initStore builds its
	 * parameters in exactly that order.
	 */
	public String generateStoreSQL() throws DeploymentException 
	{
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ");

		sql.append( StringUtils.surroundWithQuotes(jdbcMappingsMetaData.getTableName()));
		sql.append(" SET ");

		for(Iterator iterator = entityMetaData.getCMPFields(); iterator.hasNext(); )
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();
			sql.append( StringUtils.surroundWithQuotes(cmpFieldMetaData.getFieldName()));
			sql.append(" = ?");

			if( iterator.hasNext())
				sql.append(" , ");
		}

		if( needToAppendCMRFields )
			sql.append(" , ");

		generateCMRSQLColumns( sql, "update");

		sql.append( generateWhereClause());
		return sql.toString();
	}

	/**
	 * Builds an UPDATE on a relationship table that sets the owner key columns and the CMR field's
	 * related key columns, filtered by the owner's primary key columns.
	 */
	public String generateStoreCMRSQL( CMRFieldMetaData cmrFieldMetaData ) throws DeploymentException
	{
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ");

		sql.append( StringUtils.surroundWithQuotes( 
			buildCompoundName( entityMetaData.getAbstractSchemaName(), cmrFieldMetaData.getCMRFieldName())));
		sql.append(" SET ");

		for(Iterator iterator = entityMetaData.getPrimaryKeyFields(); iterator.hasNext(); )
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();
			sql.append( StringUtils.surroundWithQuotes(cmpFieldMetaData.getFieldName()));
			sql.append(" = ?");

			if( iterator.hasNext())
				sql.append(" , ");
		}

		sql.append(" , ");
		generateCMRSQLColumns( sql, "update", cmrFieldMetaData);
		sql.append( generateWhereClause());
		return sql.toString();
	}

	/**
	 * Starts with a leading space so callers can append it straight after the table name. Example:
	 * primary key fields a and b give WHERE a = ? AND b = ?, each name quoted; callers bind the
	 * key values in primary key iteration order.
	 */
	public String generateWhereClause()
	{
		StringBuffer sql = new StringBuffer();
		sql.append(" WHERE ");

		Iterator iterator = entityMetaData.getPrimaryKeyFields();
		while( iterator.hasNext() )
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();
			sql.append( StringUtils.surroundWithQuotes( cmpFieldMetaData.getFieldName()));
			sql.append(" = ?");

			if( iterator.hasNext())
				sql.append(" AND ");
		}
		return sql.toString();
	}

	/**
	 * Falls back to option B when setCommitOption stored null, so callers never get null back.
	 */
	public String getCommitOption()
	{
		String result = commitOption;
		if( result == null )
			result = COMMIT_OPTION_B;

		return result;
	}

	public JDBCMappingsMetaData getJDBCMappingsMetaData()
	{
		return jdbcMappingsMetaData;
	}

	public TypeMappingMetaData getTypeMappingMetaData()
	{
		return typeMappingMetaData;
	}

	/**
	 * Registers the create mapping: the INSERT from generateCreateSQL with one parameter per CMP
	 * field, typed through the JDBC type mapping, followed by the key parameters of each
	 * single-valued CMR field. Each collection CMR field instead gets a CMR statement inserting
	 * into its relationship table. A mapping already registered as create is kept, and nothing is
	 * added when no type mapping was found.
	 */
	public void initCreate() throws DeploymentException
	{
		if (jdbcMappingsMetaData.getJDBCMapping("create") == null && typeMappingMetaData != null)
		{
			JDBCMappingMetaData jdbcMappingMetaData = new JDBCMappingMetaData();
			jdbcMappingMetaData.setName("create");
			StatementMetaData statementMetaData = new StatementMetaData();
			statementMetaData.setAction(generateCreateSQL());
			statementMetaData.setObjectClass(entityMetaData.getBeanClass());
			ParamsMetaData paramsMetaData = new ParamsMetaData();
			statementMetaData.setParamsMetaData(paramsMetaData);
			Iterator iterator;

			for (iterator = entityMetaData.getCMPFields(); iterator.hasNext(); )
			{
				CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();
				String fieldName = cmpFieldMetaData.getFieldName();
				ParamMetaData paramMetaData = new ParamMetaData();
				paramMetaData.setName(fieldName);

				Field field = ClassUtil.getField(entityMetaData.getBeanClass(), fieldName);
				if( field == null )
				{
					String message = RB.getString( this, 
																"EntityMetaData.NoSuchField", 
																fieldName, 
																getEJBName());
					throw new DeploymentException( message );
				}

				paramMetaData.setType(typeMappingMetaData.getJDBCTypeForJavaType(field.getType()));
				paramsMetaData.addParam(paramMetaData);
			}

			jdbcMappingMetaData.addStatement(statementMetaData);

			// Walks the same CMR map values that generateCMRSQLColumns walked for the INSERT, so
			// the appended CMR parameters line up with the trailing placeholders of the statement.
			for( iterator = entityMetaData.getCmrFields().values().iterator(); iterator.hasNext(); )
			{
				CMRFieldMetaData cmrFieldMetaData = (CMRFieldMetaData)iterator.next();
				CMRStatementMetaData cmrStatement = jdbcMappingMetaData.getCMRStatementMetaData(cmrFieldMetaData.getCMRFieldName());

				// A CMR statement already registered under this field's name is left as it is.
				if (cmrStatement == null)
				{
					if( cmrFieldMetaData.isCollection())
					{
						cmrStatement = initCMRStatement("create", cmrFieldMetaData);
						jdbcMappingMetaData.addCMRStatement(cmrStatement);
					}
					else
						generateCMRParams( paramsMetaData, cmrFieldMetaData);
				}
			}

			jdbcMappingsMetaData.addJDBCMapping(jdbcMappingMetaData);
		}
	}

	/**
	 * Wraps the statement or statements for one collection CMR field under that field's name,
	 * choosing the SQL builder by action. Each statement gets the owner's bean class as its object
	 * class. An action not listed here returns a wrapper whose single statement has only its
	 * object class set.
	 */
	public CMRStatementMetaData initCMRStatement( String action, CMRFieldMetaData cmrField)	throws DeploymentException
	{
		CMRStatementMetaData cmrStatementMetaData = new CMRStatementMetaData();
		cmrStatementMetaData.setName( cmrField.getCMRFieldName());

		StatementMetaData statementMetaData = new StatementMetaData();
		cmrStatementMetaData.addStatement( statementMetaData );
		
		statementMetaData.setObjectClass( entityMetaData.getBeanClass());

		if (action.equals("createTable"))
			initCreateTableCMR( cmrField, statementMetaData);
		else
		if (action.equals("deleteTable"))
			initDeleteTableCMR( cmrField, statementMetaData);
		else
		if (action.equals("create"))
			initCreateCMR( cmrField, statementMetaData);
		else
		if( action.equals("store"))
		{
			// There will be two statements associated with a store method
			// 1. RemoveCMR - which removes the related CMR records
			// 2. CreateCMR - which creates the related CMR records
			initRemoveCMR( cmrField, statementMetaData );

			// Added after the delete statement, so the wrapper lists removing the old relationship
			// rows before inserting the current ones.
			StatementMetaData insertStmt = new StatementMetaData();
			insertStmt.setObjectClass(entityMetaData.getBeanClass());
			cmrStatementMetaData.addStatement(insertStmt);
			initCreateCMR(cmrField, insertStmt);
		}
		else
		if (action.equals("load"))
			initLoadCMR(cmrField, statementMetaData);
		else
		if (action.equals("remove"))
			initRemoveCMR(cmrField, statementMetaData);

		return cmrStatementMetaData;
	}

	/**
	 * Registers the createTable mapping: the main CREATE TABLE statement plus, for each collection
	 * CMR field, a CMR statement creating its relationship table.
	 */
	public void initCreateTable() throws DeploymentException
	{
		if (jdbcMappingsMetaData.getJDBCMapping("createTable") == null && typeMappingMetaData != null)
		{
			JDBCMappingMetaData jdbcMappingMetaData = new JDBCMappingMetaData();
			jdbcMappingMetaData.setName("createTable");
			StatementMetaData statementMetaData = new StatementMetaData();
			statementMetaData.setAction(generateCreateTableSQL());
			statementMetaData.setObjectClass(entityMetaData.getBeanClass());
			jdbcMappingMetaData.addStatement(statementMetaData);
			jdbcMappingsMetaData.addJDBCMapping(jdbcMappingMetaData);

			for( Iterator iterator = entityMetaData.getCmrFields().values().iterator(); iterator.hasNext(); )
			{
				CMRFieldMetaData cmrFieldMetaData = (CMRFieldMetaData)iterator.next();
				CMRStatementMetaData cmrStatement = jdbcMappingMetaData.getCMRStatementMetaData( cmrFieldMetaData.getCMRFieldName());
				
				if( cmrStatement == null && cmrFieldMetaData.isCollection() )
				{
					cmrStatement = initCMRStatement( "createTable", cmrFieldMetaData );
					jdbcMappingMetaData.addCMRStatement(cmrStatement);
				}
			}
		}
	}

	/**
	 * Registers the deleteTable mapping: a CMR statement dropping each collection CMR field's
	 * relationship table, plus the DROP of the main table.
	 */
	public void initDeleteTable() throws DeploymentException
	{
		if (jdbcMappingsMetaData.getJDBCMapping("deleteTable") == null && typeMappingMetaData != null)
		{
			JDBCMappingMetaData jdbcMappingMetaData = new JDBCMappingMetaData();
			jdbcMappingMetaData.setName("deleteTable");

			for( Iterator iterator = entityMetaData.getCmrFields().values().iterator(); iterator.hasNext(); )
			{
				CMRFieldMetaData cmrFieldMetaData = (CMRFieldMetaData)iterator.next();
				CMRStatementMetaData cmrStatement =
					jdbcMappingMetaData.getCMRStatementMetaData(cmrFieldMetaData.getCMRFieldName());
				
				if (cmrStatement == null && cmrFieldMetaData.isCollection() )
				{
					cmrStatement = initCMRStatement( "deleteTable", cmrFieldMetaData );
					jdbcMappingMetaData.addCMRStatement(cmrStatement);
				}
			}

			StatementMetaData statementMetaData = new StatementMetaData();
			statementMetaData.setAction(generateDeleteTableSQL());
			statementMetaData.setObjectClass(entityMetaData.getBeanClass());
			jdbcMappingMetaData.addStatement(statementMetaData);
			jdbcMappingsMetaData.addJDBCMapping(jdbcMappingMetaData);
		}
	}

	/**
	 * Registers the findByPrimaryKey mapping; the primary key fields serve both as parameters,
	 * typed from the bean class fields, and as result fields read back from the SELECT.
	 */
	public void initFindByPrimaryKey()
	{
		if (jdbcMappingsMetaData.getJDBCMapping("findByPrimaryKey") == null && typeMappingMetaData != null)
		{
			JDBCMappingMetaData jdbcMappingMetaData = new JDBCMappingMetaData();
			jdbcMappingMetaData.setName("findByPrimaryKey");
			StatementMetaData statementMetaData = new StatementMetaData();
			statementMetaData.setAction(generateFindByPrimaryKeySQL());
			statementMetaData.setObjectClass(entityMetaData.getBeanClass());

			ParamsMetaData paramsMetaData = new ParamsMetaData();
			statementMetaData.setParamsMetaData(paramsMetaData);

			FieldsMetaData fieldsMetaData = new FieldsMetaData();
			statementMetaData.setFieldsMetaData(fieldsMetaData);

			Iterator primaryKeyIterator = entityMetaData.getPrimaryKeyFields();
			while (primaryKeyIterator.hasNext())
			{
				CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)primaryKeyIterator.next();
				String fieldName = cmpFieldMetaData.getFieldName();
				ParamMetaData paramMetaData = new ParamMetaData();
				paramMetaData.setName(fieldName);
				Field field = ClassUtil.getField(entityMetaData.getBeanClass(), fieldName);
				if( field == null )
				{
					RB.getString( this, 
									"EntityMetaData.NoSuchField", 
									fieldName, 
									getEJBName());
				}
				paramMetaData.setType(typeMappingMetaData.getJDBCTypeForJavaType(field.getType()));
				paramsMetaData.addParam(paramMetaData);
				fieldsMetaData.addField(fieldName);
			}

			jdbcMappingMetaData.addStatement(statementMetaData);
			jdbcMappingsMetaData.addJDBCMapping(jdbcMappingMetaData);
		}
	}

	/**
	 * Registers a finder mapping named name whose SQL the caller supplies. With
	 * returnedEntityMetaData, the object class becomes that bean's class and the result fields are
	 * its primary key fields in iteration order; without it, the object class stays this bean's
	 * class and no result fields are declared. If the name already exists, its SQL and fields are
	 * kept and only each statement's object class is switched to the returned bean, when one is
	 * given. Unlike the other init* methods it does not need a type mapping.
	 */
	public void initFindBy(	String name, jrun.ejb.metadata.EntityMetaData returnedEntityMetaData, String sql)
	{
		JDBCMappingMetaData jdbcMappingMetaData = jdbcMappingsMetaData.getJDBCMapping(name);
		if( jdbcMappingMetaData == null )
		{
			jdbcMappingMetaData = new JDBCMappingMetaData();
			jdbcMappingMetaData.setName(name);

			StatementMetaData statementMetaData = new StatementMetaData();

			statementMetaData.setObjectClass(entityMetaData.getBeanClass());

			statementMetaData.setAction(sql);

			FieldsMetaData fieldsMetaData = new FieldsMetaData();
			statementMetaData.setFieldsMetaData(fieldsMetaData);

			if( returnedEntityMetaData != null )
			{
				statementMetaData.setObjectClass(returnedEntityMetaData.getBeanClass());

				Iterator primaryKeyIterator = returnedEntityMetaData.getPrimaryKeyFields();
				while (primaryKeyIterator.hasNext())
				{
					CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)primaryKeyIterator.next();
					String fieldName = cmpFieldMetaData.getFieldName();
					fieldsMetaData.addField(fieldName);
				}
			}

			jdbcMappingMetaData.addStatement(statementMetaData);
			jdbcMappingsMetaData.addJDBCMapping(jdbcMappingMetaData);
		}
		else
		if( returnedEntityMetaData != null )
		{
			Iterator iter = jdbcMappingMetaData.getStatements();
			while( iter.hasNext())
			{
				StatementMetaData stmt = (StatementMetaData)iter.next();
				stmt.setObjectClass( returnedEntityMetaData.getBeanClass());
			}
		}
	}
	
	/**
	 * Order matters: needToAppendCMRFields must be set before any SQL is built, and the table name
	 * and type mapping must be in place before the init* calls read them. An existing
	 * JDBCMappingsMetaData is reused, so mappings it already holds are kept and the matching init*
	 * methods skip them.
	 */
	public void initJDBCMappings() throws DeploymentException
	{
		needToAppendCMRFields = needToAppendCMRField();

		if (jdbcMappingsMetaData == null)
			setJDBCMappingsMetaData(new JDBCMappingsMetaData());

		jdbcMappingsMetaData.setDataSourceName(entityMetaData.getDefaultDataSource());

		String ejbClass = entityMetaData.getEJBClass();

		// Example: a CMP 1.1 bean with EJB class shop.OrderBean gets table OrderBeanTable; a class
		// name without a dot keeps its whole name, since lastIndexOf returns -1 and substring then
		// starts at 0. Other beans use the abstract schema name.
		if( entityMetaData.isCMP11())
			jdbcMappingsMetaData.setTableName(ejbClass.substring(ejbClass.lastIndexOf(".") + 1) + "Table");
		else
			jdbcMappingsMetaData.setTableName( entityMetaData.getAbstractSchemaName());
		
		jdbcMappingsMetaData.setObjectClass(ejbClass);
		jdbcMappingsMetaData.setPrimaryKeyClass(entityMetaData.getPrimKeyClass());
		jdbcMappingsMetaData.setPersistentFields(entityMetaData.getCMPFieldList());

		// When a single primary key field is declared, the first entry of getPrimaryKeyFields is
		// recorded as the mapping's primary key field.
		if (entityMetaData.getPrimKeyField() != null)
		{
			PersistentField persistentField = (PersistentField) entityMetaData.getPrimaryKeyFields().next();
			jdbcMappingsMetaData.setPrimaryKeyField(persistentField);
		}

		initTypeMappingMetaData();

		initCreateTable();

		initCreate();

		initLoad();

		initFindByPrimaryKey();

		initStore();

		initRemove();

		initDeleteTable();
	}

	/**
	 * Looks up the vendor name of the bean's default data source, maps it to an ODB name, and
	 * picks the type mapping for that name. Any exception is only logged as a warning;
	 * typeMappingMetaData then keeps its earlier value, null on first use, and the init* methods
	 * that check it skip their work.
	 */
	protected void initTypeMappingMetaData() throws DeploymentException
	{
		try
		{
			// get all the type mappings out of JRunDBMetaData

			JRunDBMetaData jrunDBMetaData = JRunDBMetaData.createJRunDBMetaData();
			String vendor = JRunDBMetaData.getDataSourceVendorName( entityMetaData.getDefaultDataSource());
			String odbName = jrunDBMetaData.getODBName( vendor );

			TypeMappingsMetaData typeMappingsMetaData = jrunDBMetaData.getTypeMappingsMetaData();

			typeMappingMetaData = typeMappingsMetaData.getTypeMappingByODBName( odbName );
		}
		catch( Exception e )
		{
			logger.logWarning( e );
		}
	}
	
	/**
	 * Registers the load mapping. Parameters are the primary key fields for the WHERE clause;
	 * result fields are every CMP field name, then cmrfield.keyname entries for each single-valued
	 * CMR field, matching the column order of generateLoadSQL. Each collection CMR field gets its
	 * own load statement on its relationship table.
	 */
	public void initLoad() throws DeploymentException
	{
		if (jdbcMappingsMetaData.getJDBCMapping("load") == null && typeMappingMetaData != null)
		{
			JDBCMappingMetaData jdbcMappingMetaData = new JDBCMappingMetaData();
			jdbcMappingMetaData.setName("load");
			StatementMetaData statementMetaData = new StatementMetaData();
			statementMetaData.setAction(generateLoadSQL());
			statementMetaData.setObjectClass(entityMetaData.getBeanClass());

			ParamsMetaData paramsMetaData = new ParamsMetaData();
			statementMetaData.setParamsMetaData(paramsMetaData);

			// LoadSQL takes the primary key fields as its params, like findByPrimaryKey.

			Iterator primaryKeyIterator = entityMetaData.getPrimaryKeyFields();
			while (primaryKeyIterator.hasNext())
			{
				CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)primaryKeyIterator.next();
				String fieldName = cmpFieldMetaData.getFieldName();
				ParamMetaData paramMetaData = new ParamMetaData();
				paramMetaData.setName(fieldName);
				Field field = ClassUtil.getField(entityMetaData.getBeanClass(), fieldName);
				if( field == null )
				{
					RB.getString( this, 
									"EntityMetaData.NoSuchField", 
									fieldName, 
									getEJBName());
				}
				
				paramMetaData.setType(typeMappingMetaData.getJDBCTypeForJavaType(field.getType()));
				paramsMetaData.addParam(paramMetaData);
			}

			FieldsMetaData fieldsMetaData = new FieldsMetaData();
			statementMetaData.setFieldsMetaData(fieldsMetaData);

			for (Iterator iterator = entityMetaData.getCMPFields(); iterator.hasNext(); )
			{
				CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();
				String fieldName = cmpFieldMetaData.getFieldName();
				fieldsMetaData.addField(fieldName);
			}

			jdbcMappingMetaData.addStatement(statementMetaData);

			for( Iterator iterator = entityMetaData.getCmrFields().values().iterator(); iterator.hasNext(); )
			{
				CMRFieldMetaData cmrFieldMetaData = (CMRFieldMetaData)iterator.next();
				CMRStatementMetaData cmrStatement = jdbcMappingMetaData.getCMRStatementMetaData(cmrFieldMetaData.getCMRFieldName());

				if (cmrStatement == null)
				{
					if( cmrFieldMetaData.isCollection())
					{
						cmrStatement = initCMRStatement("load", cmrFieldMetaData);
						jdbcMappingMetaData.addCMRStatement(cmrStatement);
					}
					else
						generateCMRFields( fieldsMetaData, cmrFieldMetaData );
				}
			}

			jdbcMappingsMetaData.addJDBCMapping(jdbcMappingMetaData);
		}
	}

	/**
	 * Registers the remove mapping: a CMR statement clearing each collection CMR field's
	 * relationship rows, plus the main DELETE bound to the primary key fields.
	 */
	public void initRemove() throws DeploymentException
	{
		if (jdbcMappingsMetaData.getJDBCMapping("remove") == null && typeMappingMetaData != null)
		{
			JDBCMappingMetaData jdbcMappingMetaData = new JDBCMappingMetaData();
			jdbcMappingMetaData.setName("remove");

			for (Iterator iterator = entityMetaData.getCmrFields().values().iterator(); iterator.hasNext(); )
			{
				CMRFieldMetaData cmrFieldMetaData = (CMRFieldMetaData)iterator.next();
				CMRStatementMetaData cmrStatement = jdbcMappingMetaData.getCMRStatementMetaData(cmrFieldMetaData.getCMRFieldName());
				
				if (cmrStatement == null && cmrFieldMetaData.isCollection() )
				{
					cmrStatement = initCMRStatement( "remove", cmrFieldMetaData );
					jdbcMappingMetaData.addCMRStatement(cmrStatement);
				}
			}

			StatementMetaData statementMetaData = new StatementMetaData();
			statementMetaData.setAction(generateRemoveSQL());
			statementMetaData.setObjectClass(entityMetaData.getBeanClass());

			ParamsMetaData paramsMetaData = new ParamsMetaData();
			statementMetaData.setParamsMetaData(paramsMetaData);

			Iterator primaryKeyIterator = entityMetaData.getPrimaryKeyFields();
			while (primaryKeyIterator.hasNext())
			{
				CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)primaryKeyIterator.next();
				String fieldName = cmpFieldMetaData.getFieldName();
				ParamMetaData paramMetaData = new ParamMetaData();
				paramMetaData.setName(fieldName);
				Field field = ClassUtil.getField(entityMetaData.getBeanClass(), fieldName);
				if( field == null )
				{
					RB.getString( this, 
									"EntityMetaData.NoSuchField", 
									fieldName, 
									getEJBName());
				}
				paramMetaData.setType(typeMappingMetaData.getJDBCTypeForJavaType(field.getType()));
				paramsMetaData.addParam(paramMetaData);
			}

			jdbcMappingMetaData.addStatement(statementMetaData);
			jdbcMappingsMetaData.addJDBCMapping(jdbcMappingMetaData);
		}
	}

	/**
	 * Registers the store mapping. Parameter order is CMP fields, then single-valued CMR keys,
	 * then primary keys, mirroring the SET placeholders of generateStoreSQL followed by its WHERE
	 * placeholders; moving the primary key loop before the CMR loop would bind values to the wrong
	 * columns.
	 */
	public void initStore() throws DeploymentException
	{
		if (jdbcMappingsMetaData.getJDBCMapping("store") == null && typeMappingMetaData != null)
		{
			JDBCMappingMetaData jdbcMappingMetaData = new JDBCMappingMetaData();
			jdbcMappingMetaData.setName("store");

			StatementMetaData statementMetaData = new StatementMetaData();
			statementMetaData.setAction(generateStoreSQL());
			statementMetaData.setObjectClass(entityMetaData.getBeanClass());

			ParamsMetaData paramsMetaData = new ParamsMetaData();
			statementMetaData.setParamsMetaData(paramsMetaData);

			for ( Iterator cmpFieldIterator = entityMetaData.getCMPFields(); cmpFieldIterator.hasNext(); )
			{
				CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)cmpFieldIterator.next();
				String fieldName = cmpFieldMetaData.getFieldName();
				ParamMetaData paramMetaData = new ParamMetaData();
				paramMetaData.setName(fieldName);
				Field field = ClassUtil.getField(entityMetaData.getBeanClass(), fieldName);
				if( field == null )
				{
					RB.getString( this, 
									"EntityMetaData.NoSuchField", 
									fieldName, 
									getEJBName());
				}

				paramMetaData.setType(typeMappingMetaData.getJDBCTypeForJavaType(field.getType()));
				paramsMetaData.addParam(paramMetaData);
			}

			for( Iterator iterator = entityMetaData.getCmrFields().values().iterator(); iterator.hasNext(); )
			{
				CMRFieldMetaData cmrFieldMetaData = (CMRFieldMetaData)iterator.next();
				CMRStatementMetaData cmrStatement = jdbcMappingMetaData.getCMRStatementMetaData(cmrFieldMetaData.getCMRFieldName());

				if (cmrStatement == null)
				{
					if( cmrFieldMetaData.isCollection())
					{
						cmrStatement = initCMRStatement("store", cmrFieldMetaData);
						jdbcMappingMetaData.addCMRStatement(cmrStatement);
					}
					else
						generateCMRParams( paramsMetaData, cmrFieldMetaData );
				}
			}

			// Added last because the WHERE placeholders come after all the SET placeholders.
			Iterator primaryKeyIterator = entityMetaData.getPrimaryKeyFields();
			while (primaryKeyIterator.hasNext())
			{
				CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)primaryKeyIterator.next();
				String fieldName = cmpFieldMetaData.getFieldName();
				ParamMetaData paramMetaData = new ParamMetaData();
				paramMetaData.setName(fieldName);
				Field field = ClassUtil.getField(entityMetaData.getBeanClass(), fieldName);
				if( field == null )
				{
					RB.getString( this, 
									"EntityMetaData.NoSuchField", 
									fieldName, 
									getEJBName());
				}
				paramMetaData.setType(typeMappingMetaData.getJDBCTypeForJavaType(field.getType()));
				paramsMetaData.addParam(paramMetaData);
			}

			jdbcMappingMetaData.addStatement(statementMetaData);
			jdbcMappingsMetaData.addJDBCMapping(jdbcMappingMetaData);
		}
	}

	public boolean isAlwaysDirty()
	{
		return alwaysDirty;
	}

	public void setAlwaysDirty(boolean alwaysDirty)
	{
		this.alwaysDirty = alwaysDirty;
	}

	public void setCommitOption(String commitOption)
	{
		this.commitOption = commitOption;
	}

	public void setEntityMetaData( jrun.ejb.metadata.EntityMetaData entityMetaData )
	{
		this.entityMetaData = entityMetaData;
	}

	/**
	 * Also points the mappings back to this object as their parent; a null argument fails at that
	 * call with NullPointerException.
	 */
	public void setJDBCMappingsMetaData(JDBCMappingsMetaData jdbcMappingsMetaData)
	{
		this.jdbcMappingsMetaData = jdbcMappingsMetaData;
		jdbcMappingsMetaData.setParent(this);
	}

	/**
	 * Because type is a String, the char plus String operations concatenate text rather than add
	 * numbers. Example: Order and items give _Order_items. Used for relationship table names
	 * (schema, CMR field) and for CMR key column names (CMR field, key field), where customer and
	 * id give _customer_id.
	 */
	public static String buildCompoundName(	String type,	String cmrField)
	{
		return '_' + type + '_' + cmrField;
	}

	/**
	 * Shortcut that writes the key columns of every single-valued CMR field of the bean.
	 */
	private void generateCMRSQLColumns(	StringBuffer sql, String type)	throws DeploymentException
	{
		generateCMRSQLColumns(sql, type, null);
	}

	/**
	 * Appends related-bean key columns for one given CMR field or for all single-valued ones, in
	 * one of four modes: names writes quoted _<cmr>_<key> names, values writes one ? per column,
	 * update writes name = ?, and types adds the SQL type taken from the related bean class. Any
	 * other mode string writes names only. Example: customer (key id) and address (keys street,
	 * zip) in names mode give _customer_id , _address_street , _address_zip. No leading or
	 * trailing separator is written.
	 */
	private void generateCMRSQLColumns(	StringBuffer sql, String type, CMRFieldMetaData cmrField)	throws DeploymentException
	{
		// Holds just the passed field; when none is passed it is replaced by the bean's full CMR
		// map values.
		Collection cmrFields = new HashSet();

		if( cmrField == null )
			cmrFields = entityMetaData.getCmrFields().values();
		else
			cmrFields.add( cmrField );

		Iterator iterator = cmrFields.iterator();
		// firstPass separates one CMR field's columns from the next; the inner hasNext check
		// separates key columns within a single field.
		boolean firstPass = true;

		while (iterator.hasNext())
		{
			CMRFieldMetaData cmrFieldMetaData = (CMRFieldMetaData)iterator.next();

			// Collection-valued CMR fields have their own tables and are only
			// written out when passed in explicitly
			if( cmrFieldMetaData.isCollection() && cmrField == null )
				continue;

			if (!firstPass)
				sql.append(" , ");

			firstPass = false;

			Iterator cmrPkFields = cmrFieldMetaData.getRelatedBean().getPrimaryKeyFields();
			while (cmrPkFields.hasNext())
			{
				CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)cmrPkFields.next();

				if (type.equals("values"))
					sql.append("?");
				else
				{
					String name = StringUtils.surroundWithQuotes(
						buildCompoundName (	cmrFieldMetaData.getCMRFieldName(), cmpFieldMetaData.getFieldName()));

					sql.append(name);

					if (type.equals("update"))
						sql.append(" = ?");
					else
					if (type.equals("types"))
					{
						sql.append(" ");
						Field field = ClassUtil.getField( cmrFieldMetaData.getRelatedBean().getBeanClass(), cmpFieldMetaData.getFieldName());
						if( field == null )
						{
							String message = RB.getString( this, 
																		"EntityMetaData.NoSuchField", 
																		cmpFieldMetaData.getFieldName(), 
																		cmrFieldMetaData.getRelatedBean().getEJBName());
							throw new DeploymentException( message );
						}
						sql.append( typeMappingMetaData.getSQLTypeForJavaType( field.getType()));
					}
				}

				if (cmrPkFields.hasNext())
					sql.append(" , ");
			}
		}
	}

	/**
	 * Adds one parameter per primary key field of the related bean, named cmrfield.keyname from
	 * getName (customer and id give customer.id) and typed from the related bean class field; a
	 * missing field aborts with DeploymentException.
	 */
	private void generateCMRParams( ParamsMetaData params, CMRFieldMetaData cmrField ) throws DeploymentException
	{
		String cmrFieldName = cmrField.getCMRFieldName();

		Iterator iter = cmrField.getRelatedBean().getPrimaryKeyFields();
		while( iter.hasNext())
		{
			CMPFieldMetaData cmpField = (CMPFieldMetaData)iter.next();

			// The param name is the cmr field name followed by the related field name.
			ParamMetaData param = new ParamMetaData();
			param.setName( cmrFieldName + '.' + cmpField.getName());
			Field field = ClassUtil.getField( cmrField.getRelatedBean().getBeanClass(), cmpField.getName());
			if( field == null )
			{
				String message = RB.getString( this, 
															"EntityMetaData.NoSuchField", 
															cmpField.getName(), 
															cmrField.getRelatedBean().getEJBName());
				throw new DeploymentException( message );
			}
			param.setType(typeMappingMetaData.getJDBCTypeForJavaType( field.getType()));
			params.addParam( param );
		}
	}

	/**
	 * Adds result field names in the same cmrfield.keyname form as generateCMRParams and in the
	 * related bean's key order, so they line up with the _<cmr>_<key> columns that
	 * generateCMRSQLColumns writes.
	 */
	private void generateCMRFields( FieldsMetaData fields, CMRFieldMetaData cmrField ) throws DeploymentException
	{
		String cmrFieldName = cmrField.getCMRFieldName();

		Iterator iter = cmrField.getRelatedBean().getPrimaryKeyFields();
		while( iter.hasNext())
		{
			CMPFieldMetaData cmpField = (CMPFieldMetaData)iter.next();
			fields.addField( cmrFieldName + '.' + cmpField.getName());
		}
	}

	/**
	 * Sets only the CREATE TABLE text for the relationship table; DDL takes no parameters.
	 */
	public void initCreateTableCMR(	CMRFieldMetaData cmrField,	StatementMetaData statementMetaData ) throws DeploymentException
	{
		statementMetaData.setAction( generateCreateTableCMRSQL(cmrField));
	}

	/**
	 * Sets only the DROP TABLE text for the relationship table.
	 */
	public void initDeleteTableCMR(	CMRFieldMetaData cmrField, StatementMetaData statementMetaData ) throws DeploymentException
	{
		statementMetaData.setAction(generateDeleteTableCMRSQL( cmrField ));
	}

	/**
	 * Sets the relationship-table INSERT and its parameters: the owner's primary key fields first,
	 * then the related keys from generateCMRParams, matching the column order of
	 * generateCreateCMRSQL.
	 */
	public void initCreateCMR(	CMRFieldMetaData cmrField,	StatementMetaData statementMetaData )	throws DeploymentException
	{
		statementMetaData.setAction(generateCreateCMRSQL(cmrField));

		ParamsMetaData paramsMetaData = new ParamsMetaData();
		statementMetaData.setParamsMetaData(paramsMetaData);

		Iterator primaryKeyIterator = entityMetaData.getPrimaryKeyFields();
		while (primaryKeyIterator.hasNext())
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)primaryKeyIterator.next();
			String fieldName = cmpFieldMetaData.getFieldName();
			ParamMetaData paramMetaData = new ParamMetaData();
			paramMetaData.setName(fieldName);
			Field field = ClassUtil.getField(entityMetaData.getBeanClass(), fieldName);
			if( field == null )
			{
				RB.getString( this, 
								"EntityMetaData.NoSuchField", 
								fieldName, 
								getEJBName());
			}
			paramMetaData.setType(typeMappingMetaData.getJDBCTypeForJavaType(field.getType()));
			paramsMetaData.addParam(paramMetaData);
		}

		// The parent's primary key and the related bean's primary key are inserted
		// together as one record of the _schema_cmrfield relationship table.
		generateCMRParams( paramsMetaData, cmrField );
	}

	/**
	 * Parameters are the owner's primary key for the WHERE clause; result fields are the related
	 * keys as cmrfield.keyname, matching the columns selected by generateLoadCMRSQL.
	 */
	public void initLoadCMR( CMRFieldMetaData cmrField,	StatementMetaData statementMetaData	) throws DeploymentException
	{
		statementMetaData.setAction(generateLoadCMRSQL( cmrField ));

		ParamsMetaData paramsMetaData = new ParamsMetaData();
		statementMetaData.setParamsMetaData(paramsMetaData);

		Iterator primaryKeyIterator = entityMetaData.getPrimaryKeyFields();
		while (primaryKeyIterator.hasNext())
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)primaryKeyIterator.next();
			String fieldName = cmpFieldMetaData.getFieldName();
			ParamMetaData paramMetaData = new ParamMetaData();
			paramMetaData.setName(fieldName);

			Field field = ClassUtil.getField(entityMetaData.getBeanClass(), fieldName);
			if( field == null )
			{
				RB.getString( this, 
								"EntityMetaData.NoSuchField", 
								fieldName, 
								getEJBName());
			}

			paramMetaData.setType(typeMappingMetaData.getJDBCTypeForJavaType(field.getType()));
			paramsMetaData.addParam(paramMetaData);
		}

		FieldsMetaData fieldsMetaData = new FieldsMetaData();
		statementMetaData.setFieldsMetaData( fieldsMetaData );
		generateCMRFields( fieldsMetaData, cmrField );
	}

	/**
	 * Only the owner's primary key is bound, filling the WHERE placeholders of the
	 * relationship-table DELETE in primary key order.
	 */
	public void initRemoveCMR(	CMRFieldMetaData cmrField,	StatementMetaData statementMetaData	) throws DeploymentException
	{
		statementMetaData.setAction(generateRemoveCMRSQL( cmrField));

		ParamsMetaData paramsMetaData = new ParamsMetaData();
		statementMetaData.setParamsMetaData(paramsMetaData);

		Iterator primaryKeyIterator = entityMetaData.getPrimaryKeyFields();
		while (primaryKeyIterator.hasNext())
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)primaryKeyIterator.next();
			String fieldName = cmpFieldMetaData.getFieldName();
			ParamMetaData paramMetaData = new ParamMetaData();
			paramMetaData.setName(fieldName);

			Field field = ClassUtil.getField(entityMetaData.getBeanClass(), fieldName);
			if( field == null )
			{
				RB.getString( this, 
								"EntityMetaData.NoSuchField", 
								fieldName, 
								getEJBName());
			}

			paramMetaData.setType(typeMappingMetaData.getJDBCTypeForJavaType(field.getType()));
			paramsMetaData.addParam(paramMetaData);
		}
	}

	/**
	 * Returns true once any CMR field is single-valued, stopping at the first one found; that is
	 * when generateCMRSQLColumns, called without an explicit field, has columns to write, so it
	 * decides whether a separator is needed before them.
	 */
	private boolean needToAppendCMRField()
	{
		boolean result = false;

		Iterator iterator = entityMetaData.getCmrFields().values().iterator();
		while( iterator.hasNext() && !result )
		{
			CMRFieldMetaData cmrFieldMetaData = (CMRFieldMetaData)iterator.next();
			if( !cmrFieldMetaData.isCollection() )
				result = true;
		}
		
		return result;
	}
}
