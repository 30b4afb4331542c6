package solberel.persistence.greylock;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
* Factory class for instantiating DBSchemas.
*/
public class DBSchemaFactory {
  public DBSchemaFactory() {
  }

  /**
  * Creates a DBSchema of the given jrun ODB name, falling back to
  * GenericDBSchema when no mapped class is found.
  * @param vendor A jrun Object Database name
  * @see ClassMappings
  */
  public static DBSchema getDBSchema(String vendor) throws Exception {
    try {
      // The key matches the one initClassMappings registers, e.g. vendor foo gives FOO_DBSCHEMA.
      // The class needs a public constructor taking the vendor name.
      String clsName = (String) ClassMappings.mappings.get(vendor.toUpperCase()+ "_DBSCHEMA");
      if (clsName == null)
        return new GenericDBSchema(vendor);
      Class cls = Class.forName(clsName);
      Class classArgs[] = {String.class};
      Object args[] = {vendor};
      Constructor cons = cls.getConstructor(classArgs);
      return (DBSchema) cons.newInstance(args);
    }
    catch(InvocationTargetException e) {
      // Unwraps the constructor's own exception so the DBException carries the real cause.
      Throwable th = e.getTargetException();
      throw new DBException(th);
    }
    catch(ClassNotFoundException e) {
      // A mapped class that cannot be loaded falls back to the generic schema.
      return new GenericDBSchema(vendor);
    }
  }
}
