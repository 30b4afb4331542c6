/*
 * Composite class loader tied to one enterprise application. Its toString puts the hash code and
 * the application name before the inherited description.
 */
package jrun.ea;

import solberel.util.CompositeClassLoader;

public class EARClassLoader 
  extends CompositeClassLoader
{
  private String earAppName;

  public EARClassLoader(String earAppName, ClassLoader parent)
  {
    super(parent);
    this.earAppName = earAppName;
  }

  public String toString()
  {
    return "EARClassLoader[" + hashCode() + "] Classpath for " + 
        earAppName + " enterprise application - " + super.toString();
  }
}
