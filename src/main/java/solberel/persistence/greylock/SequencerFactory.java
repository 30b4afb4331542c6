/*
 * Picks and builds a Sequencer for a database type by looking up an implementation class name in
 * ClassMappings.mappings and calling its constructor reflectively. When no mapping exists or the
 * class cannot be loaded, a GenericSequencer is built from the same arguments instead.
 */
package solberel.persistence.greylock;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.sql.DataSource;

public class SequencerFactory
{

   public static Sequencer getSequencer( String type, 
                                         String name, 
                                         DataSource ds,
                                         int increment,
                                         boolean bigint ) throws Exception
   {
      
         try
         {
            
            // For example, type "oracle" is looked up under the key "ORACLE_SEQUENCER"; a null
            // type makes toUpperCase throw.
            String clsName = (String) ClassMappings.mappings.get( type.toUpperCase() 
                                                                  + "_SEQUENCER" );
            if ( clsName == null )
            {
               return new GenericSequencer( name, ds, increment, bigint );
            }
            Class cls = Class.forName( clsName );
            // Integer.TYPE and Boolean.TYPE select a constructor with primitive int and boolean
            // parameters, so the mapped class must declare those and not wrapper types.
            Class [] classArgs =  new Class [] { String.class, 
                                                 DataSource.class,
                                                 Integer.TYPE, Boolean.TYPE };
            Object [] args = new Object [] { name, ds, new Integer( increment ), new Boolean( bigint ) };
            Constructor cons = cls.getConstructor( classArgs );
            return (Sequencer) cons.newInstance( args );
         }
         
         catch ( InvocationTargetException e )
         {
            // Unwraps the exception thrown by the sequencer's own constructor so the DBException
            // carries the real cause.
            Throwable th = e.getTargetException();
            
            throw new DBException( th );
         }
         catch ( ClassNotFoundException e )
         {
            return new GenericSequencer( name, ds, increment, bigint );
         }
      }
}
