package jrun.ejb.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.ejb.EntityContext;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/**
 * Specialized InputStream for entity beans.
 * <p>
 * It handles serialization of EJBObjects and EJBHomes, and loads classes
 * through the application class loader first.
 *
 */
public class EntityBeanInputStream extends ObjectInputStream
{
   ClassLoader applicationClassLoader;
   EntityContext context;

   public EntityBeanInputStream (EntityContext context, InputStream stream) 
      throws IOException
   {
      super (stream);

      this.context = context;
      // Needed for resolveObject to be called on each read object.
      enableResolveObject (true);

      // Resolve application classes through the thread's context class loader.
      applicationClassLoader = Thread.currentThread().getContextClassLoader();
   }

   public Object resolveObject (Object object) throws IOException
   {
      Object resolvedObject = object;

      // Handles written by EntityBeanOutputStream are turned back into live EJBObject and EJBHome
      // references.
      if (object instanceof Handle) {
         resolvedObject = ((Handle)object).getEJBObject();
      } else if (object instanceof HomeHandle) {
         resolvedObject = ((HomeHandle)object).getEJBHome();
      }

      return resolvedObject;
   }

   public Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      Class clazz = null;

      // The application loader is tried first; the default resolution is only the fallback when it
      // cannot find the class.
      try {
         clazz = Class.forName(desc.getName(), false, applicationClassLoader);
      }
      catch (ClassNotFoundException e) {
         clazz = super.resolveClass(desc);
      }

      return clazz;
    }   
}
