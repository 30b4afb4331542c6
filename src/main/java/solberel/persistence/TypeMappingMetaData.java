/*
 * Holds one named set of Java-to-database type mappings and answers lookups for JDBC and SQL type
 * names. Both lookups turn the requested Java type into its wrapper class name, scan the mapping
 * list in order for the first entry with that Java type, and fall back to the entry for
 * java.lang.Object when nothing matches. The name, list and null-constraint flag are never
 * assigned in this class and are only read through its getters.
 */
package solberel.persistence;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import solberel.util.Trace;
import solberel.xml.XMLMetaData;

public class TypeMappingMetaData extends XMLMetaData 
{
	private String name;
	/**
	 * Returned as is by supportsNullConstraints.
	 */
	private boolean nullConstraints; //per type mapping basis
	private List mappingMetaData;
	
	
	//maps primitive type names to their wrapper class names
	private String getJavaObjectTypeClassName(String type)
	{
		// Primitive and wrapper spellings give the same result, e.g. "int" and "java.lang.Integer"
		// both give "java.lang.Integer", so a mapping listed under the wrapper matches either
		// form.
		String result = type;
		if(!type.equals(Byte.TYPE.getName()) && !type.equals(Byte.class.getName()))
		{
			if(!type.equals(Integer.TYPE.getName()) && !type.equals(Integer.class.getName()))
			{	
				if(!type.equals(Long.TYPE.getName()) && !type.equals(Long.class.getName()))
				{	
					if(!type.equals(Boolean.TYPE.getName()) && !type.equals(Boolean.class.getName()))
					{
						if(!type.equals(Float.TYPE.getName()) && !type.equals(Float.class.getName()))
						{	
							if(!type.equals(Double.TYPE.getName()) && !type.equals(Double.class.getName()))
							{
								if(!type.equals(Character.TYPE.getName()) && !type.equals(Character.class.getName()))
								{
									// The String, Timestamp and Date branches return the input
									// unchanged, as does any unlisted name. Only "short" is
									// rewritten here; "java.lang.Short" passes through because
									// result already holds it.
									if(type.equals(String.class.getName()))
									{
										result = String.class.getName();
									}
									else if(type.equals(Timestamp.class.getName()))
									{
										result = Timestamp.class.getName();
									}
									else if(type.equals(Date.class.getName()))
									{
										result = Date.class.getName();
									}
									else if(type.equals(Short.TYPE.getName()))
									{
										result = Short.class.getName();
									}
								}
								else
								{
									result = Character.class.getName();
								}
							}
							else
							{
								result = Double.class.getName();								
							}
						}
						else
						{
							result = Float.class.getName();
						}
					}	
					else
					{
						result = Boolean.class.getName();						
					}
				}
				else
				{
					result = Long.class.getName();										
				}
			}
			else
			{
				result = Integer.class.getName();									
			}
		}
		else
		{
			result = Byte.class.getName();												
		}
		return result;
	}
	
	
	public String getJDBCTypeForJavaType(Class javaType)
	{			
		return getJDBCTypeForJavaType(javaType.getName());	
	}
	
	/**
	 * The lookup walks the mappings once, stopping at the first whose Java type equals the wrapper
	 * form of javaType, so list order decides between duplicate entries.
	 */
	public String getJDBCTypeForJavaType(String javaType)
	{	
		String result = null;
		
		Iterator iterator = getMappings();
		MappingMetaData javaLangObjectMapping = null;
		while(iterator.hasNext())		
		{
			MappingMetaData mappingMetaData = (MappingMetaData) iterator.next();
			// The Object entry is remembered during the same scan. When no entry matches, the loop
			// runs to the end, and the last Object entry in the list is the one used.
			if(mappingMetaData.getJavaType().equals("java.lang.Object"))
			{				
				javaLangObjectMapping = mappingMetaData;
			}
			if(mappingMetaData.getJavaType().equals(getJavaObjectTypeClassName(javaType)))
			{				
				result = mappingMetaData.getJDBCType();	
				break;			
			}
		}
		
		// An unmapped type such as "java.util.List" gets the JDBC type of the java.lang.Object
		// entry.
		if(result == null) //defaults to whatever java.lang.Object is mapped for
		{
			result = javaLangObjectMapping.getJDBCType();
		}
			
		if(Trace.persistence)
		{
			Trace.trace("TypeMappingMetaData.getJDBCTypeForJavaType: javaType = " + javaType + ", jdbcType = " + result);
		}

		return result;
	}

	public String getName()
	{
		return name;
	}


	public Iterator getMappings()
	{
		return mappingMetaData.iterator();
	}

	public String getSQLTypeForJavaType(Class javaType)
	{
		return getSQLTypeForJavaType(javaType.getName());
	}

	/**
	 * Works the same way as the JDBC lookup, with the same normalisation, first-match rule and
	 * Object fallback, but returns the SQL type column.
	 */
	public String getSQLTypeForJavaType(String javaType)
	{
		String result = null;
		Iterator iterator = getMappings();
		MappingMetaData javaLangObjectMapping = null;
		while(iterator.hasNext())		
		{
			MappingMetaData mappingMetaData = (MappingMetaData) iterator.next();
			if(mappingMetaData.getJavaType().equals("java.lang.Object"))
			{				
				javaLangObjectMapping = mappingMetaData;
			}
			if(mappingMetaData.getJavaType().equals(getJavaObjectTypeClassName(javaType)))
			{
				result = mappingMetaData.getSQLType();
				break;
			}
		}
		
		if(result == null) //defaults to whatever java.lang.Object is mapped for
		{
			result = javaLangObjectMapping.getSQLType();
		}
			
		if(Trace.persistence)
		{
			Trace.trace("TypeMappingMetaData.getSQLTypeForJavaType: javaType = " + javaType + ", sqlType = " + result);
		}

		return result;
	}


	public boolean supportsNullConstraints()
	{
		return nullConstraints;
	}

}
