package jrun.security;

import java.io.IOException;
import java.security.Permission;

/**
 * The JMXPermission class grants access to JMX resources on the JRun
 * MBean server. This permission features tree based wildcard naming.
 * By granting JMX permission to an Mbean name path, you will be granting
 * access to all permissions associated with that Mbean name path and any
 * child Mbeans in their tree paths.
 *
 * For example, granting <code>JMXPermission</code> to access the
 * "jrun:service=WebService,*" MBean will allow access to both the
 * "jrun:service=WebService,name=default" MBean instance and any server
 * defined Mbean names like:
 * <ul>
 *  <li>jrun:service=WebService,name=default,serverName=X
 *  <li>jrun:service=WebService,name=server1 
 *  <li>jrun:service=WebService,name=engine2,engine=jrunScript
 *  <li>etc
 * </ul>
 *
 * However, if you grant permissions on just one MBean and not its
 * subtree, it grants permission to only that one MBean and not any object
 * that has that MBean as part of its name path.  So granting permissions
 * on the "jrun:service=WebService,name=default" will be granting
 * permissions to only that MBean instance.
 *
 * @see java.security.Permission 
 * @see java.security.BasicPermission 
 * @see java.security.Permissions 
 * @see java.security.PermissionCollection 
 * @see java.lang.SecurityManager 
 *
 */
public final class JMXPermission
extends Permission
implements java.io.Serializable
{
	/**
	 * transient - used to match the jmx wildcard
	 */
	private transient boolean jmxWildcard;

	/**
	 * transient - used to get the jmx path without the wildcard
	 */
	private transient String jmxPath;

	/**
	 * Creates a new JMXPermission object with the specified
	 * name. The name is the symbolic name of the JMXPermission,
	 * such as "jrun:service=WebService". An asterisk 
	 * may appear at the end of the name to signify a wildcard match.
	 *
	 * @param name the name of the JMXPermission
	 */
	public JMXPermission( String name ) {
		super( name );
		initJmxWildcard(name);
	} // JMXPermission

	/**
	 * Creates a new JMXPermission object with the specified
	 * name.  The name is the symbolic name of the
	 * JMXPermission, and the actions String is unused
	 * and should be null.
	 *
	 * @param name the name of the JMXPermission
	 * @param actions - parameter is not used
	 */
	public JMXPermission( String name, String actions )
	{
		this(name);
	} // JMXPermission

	/**
	 * A trailing asterisk sets the wildcard and is stripped, so "jrun:service=WebService,*" gives
	 * the path "jrun:service=WebService,". A lone "*" gives the empty path, which is a prefix of
	 * every name.
	 */
	private void initJmxWildcard( String name )
	{
		if (name.endsWith("*"))
		{
			jmxWildcard = true;
			if( name.length() == 1 )
				jmxPath = "";
			else
				jmxPath = name.substring(0, name.length() - 1);
		}
		else
			jmxPath = name;
	} // initJmxWildcard

	/**
	 * Checks if the specified permission is "implied" by
	 * this object. More specifically, this method will return
	 * true if the permission is also a JMXPermission AND
	 * the jmx path of this object is a prefix of the
	 * jmx path specified by the given permision.
	 *
	 * @return <code>true</code> if the specified permission
	 * is implied by this object, <code>false</code> if not.
	 */
	public boolean implies( Permission p )
	{
		// Only another JMXPermission can be implied.
		if (p == null || (p.getClass() != this.getClass()))
			return false;

		JMXPermission that = (JMXPermission)p;
		if (this.jmxWildcard)
		{
			if (that.jmxWildcard)
			{
				// A wildcard implies any wildcard whose path starts with its own, including an
				// identical one.
				return that.jmxPath.startsWith(this.jmxPath);
			}
			else
			{
				// A plain name must be strictly longer than the prefix, so "a,*" does not imply
				// the plain name "a,".
				return (that.jmxPath.length()>this.jmxPath.length()) &&
					that.jmxPath.startsWith(this.jmxPath);
			}
		}
		else
		{
			if (that.jmxWildcard)
			{
				// one can't be added to many.
				return false;
			}
			else
			{
				// Without wildcards, only identical paths match.
				return (this.jmxPath.equals(that.jmxPath));
			}
		}
	} //implies

	/**
	 * Checks two JMXPermission objects for equality. 
	 * Checks that <i>obj's</i> class is the same as this object's
	 * class and has the same name as this object.
	 * 
	 * @param obj the object we are testing for equality with this object
	 * @return true if obj's class is the same as this object's class
	 * and has the same name as this object, false otherwise.
	 */
	public boolean equals( Object obj )
	{
		if( obj == this )
			return true;

		if( (obj == null) || (obj.getClass() != getClass()) )
			return false; 

		JMXPermission jp = (JMXPermission)obj;

		// Compares the full name, so "a*" and "a" are never equal even though one implies the
		// other.
		return getName().equals(jp.getName());
	} // equals

	/**
	 * Returns the hash code value for this object. 
	 * @return a hash code value for this object.
	 */
	public int hashCode() {
		return this.getName().hashCode();
	} //hashCode

	/**
	 * Returns the String representation of the actions.
	 * This method always returns an empty string for JMXPermission
	 * objects.
	 *
	 * @return the actions or the empty string if no actions
	 */
	public String getActions() {
		return "";
	} //getActions

	/**
	* readObject is called to restore the state of the
	* JMXPermission from a stream.
	*/
	private synchronized void readObject(java.io.ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		// Read in the fields of this object
		s.defaultReadObject();
		// The transient fields are not serialized, so they are rebuilt from the name after
		// reading.
		initJmxWildcard(getName());
	} //readObject
}
