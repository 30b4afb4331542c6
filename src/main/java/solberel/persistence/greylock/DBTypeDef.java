package solberel.persistence.greylock;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides an in memory representation of a greylock type in a
 * persistence engine. A type has a name, a type id, an optional
 * parent (super type) name and an arbitrary number of properties.
 * <p>
 * The type id setter should only be called by persistence engines,
 * not by the clients of greylock.
 */
public class DBTypeDef implements Serializable 
{
    /**
     * The <code>serialVersionUID<code> for this class
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The properties of this $JRun Type, keyed by property name
     */
    private Map _properties;
    /** 
     * Bit flag specifying if this type expects and internal
     * generated key to reference the instances of this type by.
     */
    private boolean _requiresInternalID = true;
    /** 
     * The unique identifier assigned by the Greylock engine for this
     * Type
     */
    private long _typeID; 
    /** 
     * Class used to hold the typename information
     */
    private Name _nameObject;      
    /**
     * The parents name.
     */
    private String parent;  
    
    /**
     * The map is created here, so setProperties on an instance built through any constructor
     * merges into this map rather than adopting the caller's map.
     */
    public DBTypeDef() 
    {
        _properties = new HashMap();
    }
    
    /**
     * Creates a new type with the given name 
     */
    public DBTypeDef(String name)
    {
        // Chained so the property map exists before the name is set.
        this();
        setName(name);
    }
    
    /**
     * Sets the TypeID, e.g. after it has been read from the database.
     */
    public void setTypeID(long id)
    {
        _typeID = id;
    }
           
    /**
     * Returns the uniqueIdentifier for this $JRun type
     */
    public long getTypeID() 
    {
        return _typeID;
    }
          
    /**
     * Returns the primarykey for this type e.g. foo -> foo$JRunID  
     */
    public String getPrimKey()
    {
        // Requires a name to have been set first. Example: type "foo" gives "foo$JRunID".
        return _nameObject.getTypeName() + "$JRunID";
    }
    
    /**
     * Sets the property of this TypeDef under the given name.
     *
     * @param name the key to store the property under
     * @param prop the property definition
     */
    public void setProperty(String name, DBPropertyDef prop) 
    {
        // The key need not match prop.getName(). An existing entry under the same key is replaced.
        _properties.put(name, prop);
    }
    /**
     * Sets the property of this TypeDef, keyed by the name encoded
     * into the <code>DBPropertyDef</code>.
     *
     * @param prop the property definition
     */
    public void setProperty(DBPropertyDef prop) 
    {
        // Keyed by the definition's own name, so a second definition with the same name replaces
        // the first.
        _properties.put(prop.getName(), prop);
    }

    /**
     * Returns the internal map of properties for this typedef.
     *
     * @return Map with the key being the property name and the value
     * being the DBPropertyDef.
     */
    public Map getProperties() 
    {
        // This is the live map, not a copy. Changes made through it change this type.
        return _properties;
    }

    /**
     * Adds the given properties to this typedef, or uses the given map
     * if there is no internal map yet.
     */
    public void setProperties(Map props) 
    {
      // Only reachable if the map was never created. The caller's map is then used directly, so
      // later changes on either side are shared.
      if (_properties == null) {
        _properties = props;
      }
      else {
        // Entries in props replace existing entries with the same name.
        _properties.putAll(props);
      }
    }


    /**
     * This method will find the property within the internal set of
     * properties. If the property could not be found  <code>null</code>
     * wil be returned.
     *
     * @parem name  the name of the property we are looking for
     */
    public DBPropertyDef getProperty(String name) 
    {
        // A name mapped to a null value also gives null here.
        return (DBPropertyDef)getProperties().get(name);
    }

    /**
     * Returns an <code>Iterator</code> of the <code>String</code>
     * property names defined for this <code>TypeDef</code>
     */
    public Iterator listPropertyNames()
    {
        return _properties.keySet().iterator();
    }

    /**
     * Removes a property from this <code>TypeDef.
     * 
     * @param name of the property to be removed
     */
    public void removeProperty(String name)
    {
        _properties.remove(name);
    }

      
    /**
     * Sets the name for this type.
     *
     * @param name 
     */
    public void setName(String name) 
    {
        // Replaces the previous name object. getName and getPrimKey read from it.
        _nameObject = new Name(name );
    }
        
    protected Name getNameObject()
    {
        return _nameObject;
    }

    /**
     * Sets the parent typename.
     *
     * A <code>null</code> or blank name is ignored.
     * @parama name of the parents <code>DBTypeDef</code>
     *
     * @exception DBIllegalParentTypeException if the trimmed parent name
     * contains a space.
     */
    public void setParentName(String parent)
     throws Exception
    {
        // A null parent is ignored and leaves any earlier parent in place.
        if(parent!=null){
            String s = parent.trim();
            // The check runs after trimming, so surrounding whitespace passes and only inner
            // spaces are rejected, e.g. "a b".
            if(s.indexOf(" ")!=-1){
                throw new DBIllegalParentTypeException(s);
            }
            // A blank name returns early and keeps the previous parent.
            if(s.length()==0){
                return;
            }
            this.parent = parent;
        }
    }

    
    /**
     * Returns the name of the supertype for this type.  This may be
     * null
     *
     * @return String useful for loading parent type into cache.
     */
    public String getParentName() 
    {
        return parent;
    }

    /**
     * This method is just for code readability sake and will return the
     * name for this type as defined with the TypeName table of the
     * datastore.
     */
    public String getName()
    {
        return _nameObject.getTypeName();
    }

    /**
     * This is an inner (non-static) class, so each instance belongs to a DBTypeDef. setParentName
     * throws it with the trimmed name.
     */
    public class DBIllegalParentTypeException extends DBException {
        private String _parentTypeName;

        public DBIllegalParentTypeException(String parentTypeName)
        {
            _parentTypeName = parentTypeName;
        }

        public String getParentTypeName()
        {
            return _parentTypeName;
        }
    }

    /**
     * Returns whether this type expects an internally generated key
     * to reference its instances by.
     */
    public boolean requiresInternalID() 
    {
      return _requiresInternalID;
    }

    /**
     * Sets whether the DBTypeDef reference an internal ID by number 
     * or by itself.
     */
    public void setRequiresInternalID(boolean id)
    {
      _requiresInternalID = id;
    }

    public String toString() 
    {
        StringWriter sw = new StringWriter();
        PrintWriter  pw = new PrintWriter(sw);
        
        pw.print("Typename: ");
        pw.println(getName());
        
        pw.print("Parent: ");
        // Prints "null" when no parent was set.
        pw.println(getParentName());
        
        Iterator itr = getProperties().entrySet().iterator();
        while(itr.hasNext()){
            Map.Entry m = (Map.Entry)itr.next();
            pw.println(m.getKey() + " = " + m.getValue());
        }
	// Flushed so everything written through the PrintWriter reaches the StringWriter before it is
	// read.
	pw.flush ();
        return sw.toString();
    }

    public boolean equals(Object obj) 
    {
        // equal when both have the same number of properties and every
        // property name of the other type exists in this one
        int this_props_number = this.getProperties().values().size();
        // The argument must be a DBTypeDef. Type name, id, parent and the property definitions are
        // not compared.
        int another_props_number = ((DBTypeDef)obj).getProperties().values().size();
        
        if(this_props_number == another_props_number){
            Iterator iter = ((DBTypeDef)obj).getProperties().values().iterator();
            while (iter.hasNext()){
                String property = ((DBPropertyDef)iter.next()).getName();
                // A name whose value is null counts as missing.
                if(this._properties.get(property)!= null){
                    //keep checking
                }else{
                    return false;
                }                
            }
        }else{
            return false;
        }
        return true;
    }
}
