package solberel.persistence.greylock;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import solberel.util.JRunBitSet;

/**
 * Detailed differences between the new type definition, <code>newTypeDef</code>,
 * and the old type definition, <code>oldTypeDef</code>.
 */
public class DBTypeUpdate implements Serializable
{
      /** Value object holding the new type defenition. */
      private DBTypeDef _newTypeDef;

      /** Value object holding the old type defenition. */
      private DBTypeDef _oldTypeDef;

      /** Flag indicating if this type has been renamed or not. */
      private boolean   _isTypeRenamed = false;

      /** Type the name stored in the database. */
      private String _oldName;

      /**
       * Map of modified property names (new name) to a
       * <code>JRunBitSet</code> of the attribute changes.
       * @elements <code>java.lang.String</code>,<code>JRunBitSet</code>
       */
      private Map _modifiedProps      = new HashMap();

      /**
       * Map of renamed property names in the form new name --> old name.
       * @elements <code>java.lang.String</code>,<code>java.lang.String</code>
       */
      private Map _renamedPropsKeyedByNew = new HashMap();

      // reverse lookup map of old -> new name so it's possible to lookup the new prop name by old
      private Map _renamedPropsKeyedByOld = new HashMap();

      /**
       * List of the names of all property names that have been removed.
       * @elements <code>java.lang.String</code>
       */
      private List _removedProps      = new ArrayList();

      /**
       * List of the names of all property names that have been added.
       * @elements <code>java.lang.String</code>
       */
      private List _addedProps        = new ArrayList();

      // Add new property attribute changes here..
      // _modifiedProps is a map with the new property name as a key, pointing at a
      // JRunBitSet with all of the attribute changes enumerated below

      /** Property name has changed */
      public static final int NAME_CHANGED          =  1; // 2^0

      /** The property's searchable state has changed. */
      public static final int SEARCHABLE_CHANGED    =  4; // 2^2

      /** Property's array state has changed. */
      public static final int ARRAY_CHANGED         =  8; // 2^3

      /** Property's relation state has changed. */
      public static final int RELATION_CHANGED      = 16; // 2^4

      /**
       * Default constuctor.
       */
      public DBTypeUpdate()
      {
      }

      /**
       * The old name is the current type name, and the type is not marked as renamed.
       */
      public DBTypeUpdate(DBTypeDef def)
      {
        setTypeDef(def);
        setOldName(def.getName());
      }

      /**
       * An explicit old name marks the type as renamed.
       */
      public DBTypeUpdate(DBTypeDef def, String oldName)
      {
        setTypeDef(def);
        setOldName(oldName);
        setTypeRenamed(true);
      }

      /**
       * Add the property name that have been renamed and
       * modified. The property name will be added the the list of
       * modified properties list.
       *
       * @param propName The new name of the property.
       * @param oldName  The previous name of the property.
       */
      public void addPropertyRenamed(String propName, String oldName)
      {
        // The rename is also recorded as a NAME_CHANGED bit under the new name, so
        // getModifiedPropertyNames includes renamed properties.
        addPropertyChanged(propName, NAME_CHANGED);
        // add the mappings to our renamedprops list
        _renamedPropsKeyedByNew.put(propName, oldName);
        // Both directions are kept in step. Renaming the same old name twice overwrites the
        // earlier reverse entry.
        _renamedPropsKeyedByOld.put(oldName, propName);
      }

      /**
       * Add the property name that have been modified (including rename).
       * @param propertyName The name of the property.
       * @param attribute    The attribute change bits to add.
       */
      public void addPropertyChanged(String propertyName, int attribute)
      {
        // The set is created lazily on the first change for a name.
        JRunBitSet propBitSet = (JRunBitSet) _modifiedProps.get(propertyName);
        if (propBitSet == null)
        {
          propBitSet = new JRunBitSet ();
          _modifiedProps.put(propertyName, propBitSet);
        }
        // Bits add to those already recorded, so repeated calls accumulate changes rather than
        // replacing them.
        propBitSet.addBits (attribute);
      }

      public boolean isNameChanged(String propertyName)
      {
        JRunBitSet propBitSet = (JRunBitSet)_modifiedProps.get(propertyName);
        if (propBitSet == null)
        {
          // not nameChanged if not in the modified props list
          return false;
        }
        if (propBitSet.contains(NAME_CHANGED))
        {
          return true;
        }
        return false;
      }

      public boolean isRelationChanged(String propertyName)
      {
        JRunBitSet propBitSet = (JRunBitSet)_modifiedProps.get(propertyName);
        if (propBitSet == null)
        {
          // not relationChanged if not in the modified props list
          return false;
        }
        if (propBitSet.contains(RELATION_CHANGED))
        {
          return true;
        }
        return false;
      }

      public boolean isArrayChanged(String propertyName)
      {
        JRunBitSet propBitSet = (JRunBitSet)_modifiedProps.get(propertyName);
        if (propBitSet == null)
        {
          // not arrayChanged if not in the modified props list
          return false;
        }
        if (propBitSet.contains(ARRAY_CHANGED))
        {
          return true;
        }
        return false;
      }

      public boolean isSearchChanged(String propertyName)
      {
        JRunBitSet propBitSet = (JRunBitSet)_modifiedProps.get(propertyName);
        if (propBitSet == null)
        {
          // not searchChanged if not in the modified props list
          return false;
        }
        if (propBitSet.contains(SEARCHABLE_CHANGED))
        {
          return true;
        }
        return false;
      }

      /**
       * Add the property name that have been newly added. The
       * property name will be added the the list of new properties
       * list.
       *
       * @param propName The name of the property.
       */
      public void addAddedProperty(String propName)
      {
        // Duplicates are kept. Calling this twice for one name lists the name twice.
        _addedProps.add(propName);
      }

      /**
       * Return an iterator over the property names that have been newly
       * added.
       */
      public Iterator getAddedPropertyNames()
      {
        return _addedProps.iterator();
      }

      /**
       * Add the property name that have been removed. The property
       * name will be added the the list of removed properties list.
       */
      public void addRemovedProperty(String propName)
      {
        // add the property names that were removed.
        _removedProps.add(propName);
      }

      /**
       * Return an iterator over the property names that have been
       * removed.
       */
      public Iterator getRemovedPropertyNames()
      {
        return _removedProps.iterator();
      }

      public boolean isPropertyChanged(String propertyName,int attribute)
      {
        JRunBitSet propBitSet = (JRunBitSet) _modifiedProps.get (propertyName);
        // A property with no recorded changes reports false for any attribute.
        if (propBitSet == null) return false;
        return propBitSet.contains(attribute);
      }

      public boolean isPropertyChanged(String propertyName,int[] attributes)
      {

          // combine all requested attribute bits
          int bset = 0;
          // The requested attributes are ORed into one mask for a single check. For example,
          // {NAME_CHANGED, SEARCHABLE_CHANGED} gives 1 | 4 = 5. An empty array gives 0.
          for(int i = 0; i < attributes.length; i ++){
              bset |= attributes[i];
          }

          JRunBitSet propBitSet = (JRunBitSet) _modifiedProps.get (propertyName);
        if (propBitSet == null) return false;
        return propBitSet.contains(bset);
      }


      /**
       * Set the new DBTypeDef object (post update) to
       * <code>_newTypeDef</code>.
       */
      public void setTypeDef(DBTypeDef def)
      {
        _newTypeDef = def;
      }

      /**
       * Return the new DBTypeDef (post update)
       */
      public DBTypeDef getDBTypeDef()
      {
        return _newTypeDef;
      }

      /**
       * Set the old type defenition to <code>_oldTypeDef</code>.
       */
      public void setOldTypeDef(DBTypeDef def)
      {
        _oldTypeDef = def;
      }
      /**
       * Return the old type defenition.
       */
      public DBTypeDef getOldDBTypeDef()
      {
        return _oldTypeDef;
      }

      public void setTypeRenamed(boolean isRenamed)
      {
        _isTypeRenamed = isRenamed;
      }
      public boolean isTypeRenamed()
      {
        return _isTypeRenamed;
      }

      /* Type name before update, as stored in the database. */
      public void setOldName(String oldName)
      {
        _oldName = oldName;
      }

/*
** Falls back to the new type name when no old name was set.
*/
      public String getOldName()
      {
        // Needs a type def to be set if no old name was given.
        if (_oldName == null)
            return getDBTypeDef().getName();
        else
          return _oldName;
      }

      /**
       * Return an iterator over the new property names that have been
       * modified. Modification can includes renames, Array and
       * Relation state changes.
       */
      public Iterator getModifiedPropertyNames()
      {
        // The iteration order of the HashMap is unspecified.
        return _modifiedProps.keySet().iterator();
      }

      /**
       * Given the new property name, find the old property name,
       * this method will allow for PreUpdate subclasses to get the
       * old name of the property
       * @parameter propertyName The new property name to find the old property name.
       * @returns String containing the old property name or <code>null</code>
       *    if the mapping was not found.
       */
      public String getOldPropertyName(String propertyName)
      {
        // Only renames are mapped. Properties that changed in other ways return null.
        return (String) _renamedPropsKeyedByNew.get(propertyName);
      }

      /** 
       * Given the old, as stored in the database, property name,
       * return the new property name. 
       * Reverse lookup of the above.
       */
      public String getNewPropertyName(String propertyName)
      {
        // Uses the reverse map filled in by addPropertyRenamed.
        return (String) _renamedPropsKeyedByOld.get(propertyName);
      }

      public String toString(){
        StringWriter sw = new StringWriter();
        PrintWriter pw =  new PrintWriter (sw);
          pw.println ("");
          pw.println ("Type Name: " + getDBTypeDef().getName());
          if (isTypeRenamed())
          {
            // The old type name is printed only when the type is marked renamed.
            pw.println ("Old Type Name: " + getOldName());
          }
          pw.println ("Modified properties: ");
          // print properties here.
          Iterator it =
              getModifiedPropertyNames();
          while(it.hasNext()){
            // print prop name, prop attribute-changes
            String propName = (String)it.next();
            pw.println("\tProperty Name: " + propName);
            if (isNameChanged(propName))
            {
              // The old name is looked up by the new name.
              pw.println("\tOld Property Name: " + getOldPropertyName(propName));
            }
            if (isArrayChanged(propName))
            {
              pw.println("\tArray Changed");
            }
            if (isSearchChanged(propName))
            {
              pw.println("\tSearchable Changed");
            }
            if (isRelationChanged(propName)){
                pw.println("\tRelation Changed");
            }
            pw.println("");
          }

          pw.println("Removed properties: ");
          Iterator it1 = getRemovedPropertyNames();
          while(it1.hasNext()){
            String propName = (String)it1.next();
            pw.println("\tProperty Name: " + propName);
          }
          pw.println("Added properties: ");
          Iterator it2 = getAddedPropertyNames();
          while(it2.hasNext()){
            String propName = (String)it2.next();
            pw.println("\tProperty Name: " + propName);
          }
	// Flushed so the buffered output reaches the StringWriter before it is read.
	pw.flush ();
        return sw.toString();
      }

}
