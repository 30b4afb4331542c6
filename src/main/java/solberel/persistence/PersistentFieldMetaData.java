package solberel.persistence;

import java.lang.reflect.Field;

import solberel.util.ClassUtil;

/**
 * Names a persistent field and, once resolved, holds its reflective Field.
 */
public class PersistentFieldMetaData implements PersistentField {

   protected String name;
   protected Field field;

   public PersistentFieldMetaData() {}

   public PersistentFieldMetaData(String name) { this.name = name; }
   public void setName(String name) { this.name = name; }

   public PersistentFieldMetaData(Field field) {
      this(field.getName());
      this.field = field;
   }

   /**
    * Resolves the field by name on cls; the result may be null if ClassUtil finds none.
    */
   public void validate(Class cls) throws Exception {
      field = ClassUtil.getField(cls, name);
   }

   public Field getField() {
      return field;
   }

   public void setField(Field field) {
      this.field = field;
   }

   public String getName() {
      return name;
   }

   // The equals and hashCode ensure that instances of this class can be put in a Hashtable

   public boolean equals(Object o) {
      if (o instanceof PersistentFieldMetaData) {
         PersistentFieldMetaData zo = (PersistentFieldMetaData) o;
         return zo.getName().equals(getName());
      } else return false;
   }

   public int hashCode() { return getName().hashCode(); }

   public String toString() {
      return "Field: " + getName();
   }

   /**
   * Check that a field name is okay.

   * @param name String that represents a field name
   * @exception IllegalArgumentException if the field name is invalid
   *
   */
 
  public static void checkFieldName( String name )
      throws IllegalArgumentException {
        
      // Rejects null and empty names before reading the first character.
      if (name == null || name.length() == 0) {
         throw new IllegalArgumentException("field or name cannot be empty strings");
      }
      
     // field name must begin with a lowercase letter
      char firstChar = name.charAt(0);
      // The letter check comes first so a non-letter gets its own message.
      if (!Character.isLetter(firstChar))
         throw new IllegalArgumentException("field name " + name + " must begin with a letter " );
	  if (!Character.isLowerCase(firstChar))
         throw new IllegalArgumentException("field name " + name + 
                                            " must begin with a lowercase letter");
  }
}
