/*
 * Class loader that finds nothing: each overridden lookup returns null or throws
 * ClassNotFoundException without consulting a parent. Callers share the single instance returned
 * by getNullClassLoader, since the constructor is protected.
 */
package solberel.util;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

public
class NullClassLoader extends ClassLoader
{
    
    protected URL findResource( String name )
    {
        return null;
    }
    
    protected Enumeration findResources( String name )
    throws IOException
    {
        return null;
    }
    
    public URL getResource(String name) {
        return null;
    }
    protected Class findClass( String className )
    throws ClassNotFoundException
    {
        throw new ClassNotFoundException( className );
    }

    /**
     * Both loadClass forms are overridden, so the default parent-first delegation never runs.
     */
    protected synchronized Class loadClass( String className, boolean resolve )
    throws ClassNotFoundException
    {
        throw new ClassNotFoundException( className );
    }

    public Class loadClass( String className )
    throws ClassNotFoundException
    {
        throw new ClassNotFoundException( className );
    }

    public static ClassLoader getNullClassLoader( )
    {
	return( nullClassLoader );
    }

    private static final ClassLoader nullClassLoader = 
      new NullClassLoader( );

    protected
    NullClassLoader()
    {
    }

}
