/*
 * Holds the list of named type mappings and picks one out by name. The list is never assigned here
 * and is read only through getTypeMappings.
 */
package solberel.persistence;

import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class TypeMappingsMetaData extends XMLMetaData 
{
	private List typeMappingMetaData;

	/**
	 * Returns the first entry whose name equals odbName exactly and case-sensitively. If no name
	 * matches, it returns null.
	 */
	public TypeMappingMetaData getTypeMappingByODBName(String odbName)
	{
		TypeMappingMetaData result = null;
		Iterator iterator = getTypeMappings();
		while(iterator.hasNext())
		{
			TypeMappingMetaData typeMappingMetaData = (TypeMappingMetaData) iterator.next();
			if(typeMappingMetaData.getName().equals(odbName))
			{
				result = typeMappingMetaData;
				break;
			}
		}
		return result;
	}
	
	public Iterator getTypeMappings()
	{
		return typeMappingMetaData.iterator();
	}
	
}
