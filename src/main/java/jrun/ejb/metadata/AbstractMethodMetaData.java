package jrun.ejb.metadata;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import solberel.xml.XMLMetaData;

/**
 * This class is used to represent method elements in
 * deployment descriptors. Method elements are used to specify
 * things like ejb-links, role permissions, and container
 * tranaction settings. This class has been created to ease the
 * semantics by creating a common container for such metadata object
 */
public abstract class AbstractMethodMetaData extends XMLMetaData {

	public static final String HOME = "Home";
	public static final String LOCAL_HOME = "LocalHome";
	public static final String LOCAL = "Local";
	public static final String REMOTE = "Remote";

	/**
	 * The allowed method-intf values, in the same order as the constants above.
	 */
	private static final String[] methodIntf_values = {HOME, LOCAL_HOME, LOCAL, REMOTE};

	private String methodIntf;
	private String methodName;
	private MethodParamsMetaData methodParamsMetaData;

	private transient byte transactionType;
	/**
	 * Role names from every method-permission that names this method. Being a Set, a role given
	 * twice is kept once.
	 */
	private transient Set roleNames = new HashSet();

	// An unchecked method indicates that the container should not bother
	// checking for role membership before invoking the corresponding method.
	private transient boolean unchecked = false;

	/**
	 * Merges into the roles already held rather than replacing them. A null argument throws
	 * NullPointerException from addAll.
	 */
	public void addRoleNames(Set roleNames) {
		this.roleNames.addAll(roleNames);
	}

	/**
	 * Turns Class objects into the names that are compared with method-param strings. For example,
	 * String.class gives "java.lang.String" and int.class gives "int".
	 */
	private static String[] getClassNames(Class[] source) {
		String[] out = new String[source.length];

		for (int i = 0; i < out.length; i++) {
			out[i] = source[i].getName();
		}

		return out;
	}

	/**
	 * Returns a string indicating the interface implemented by the bean
	 * against which this method is invoked. Valid values are:
	 * <ul>
	 * <li>HOME</li>
	 * <li>LOCAL_HOME</li>
	 * <li>LOCAL</li>
	 * <li>REMOTE</li>
	 * </ul>
	 */
	public String getMethodIntf() {
		return methodIntf;
	}

	public String getMethodName() {
		return methodName;
	}

	public MethodParamsMetaData getMethodParamsMetaData()	{
		return this.methodParamsMetaData;
	}

	/**
	 * Returns an Iterator containing the Strings corresponding to the
	 * roles allowed to invoke this method. These roles are
	 * specified in the deployment descriptor via the method-permission
	 * elements.
	 */
	public Iterator getRoleNames() {
		return roleNames.iterator();
	}

	/**
	 * Returns the live set, not a copy, so changes made by a caller change the roles of this
	 * method.
	 */
	public Set getRoleNamesSet() {
		return roleNames;
	}

	public byte getTransactionType() {
		return transactionType;
	}

	/**
	 * Returns true if the metadata element represents an <unchecked/>
	 * element. An unchecked element indicates that the container does not
	 * need to perform role checking for the corresponding method invocation.
	 */
	public boolean isUnchecked() {
		return this.unchecked;
	}

	/**
	 * A method pattern is considered to match a specific concrete method
	 * if the following properties are satisfied.
	 *
	 * - The method name must match.
	 * - The parameter count must match.
	 * - Each parameter type must match the parameter type of the method
	 *   it represents.
	 */
	public boolean deploymentPatternMatches(MethodMetaData methodMetaData) {
		String name = methodMetaData.getMethodName();
		MethodParamsMetaData methodParamsMetaData = methodMetaData.getMethodParamsMetaData();
		// A missing method-params element counts as zero parameters.
		Object[] params = methodParamsMetaData != null ? methodParamsMetaData.getMethodParamArray() : new Object[0];

		String[] args = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			// Every parameter entry is taken to be a String. Any other type throws
			// ClassCastException.
			args[i] = (String) params[i];
		}

		// Only Remote and Home count as remote. Local, LocalHome or a null method-intf count as
		// local.
		boolean remote = false;
		String methodIntf = methodMetaData.getMethodIntf();
		if (REMOTE.equalsIgnoreCase(methodIntf) || HOME.equalsIgnoreCase(methodIntf)) {
			remote = true;
		}

		// genericMatch is false, so "*" is not a wildcard here. The name must match exactly, and
		// missing params means only a zero-argument method matches.
		return patternMatches(name, args, false, remote);
	}

	public boolean patternMatches(String name, Class[] args, boolean genericMatch, boolean remote) {
		boolean patternMatches = true;

		// "*" acts as a wildcard only when genericMatch is set, and then only the interface is
		// checked. methodName must be set, or this throws NullPointerException.
		if (methodName.equals("*") && genericMatch) {
			if (methodIntf != null) {
				// A pattern with no method-intf matches both kinds of call. A Local or LocalHome
				// pattern rejects remote calls, and a Remote or Home pattern rejects local ones.
				if (remote && (LOCAL.equalsIgnoreCase(methodIntf) || LOCAL_HOME.equalsIgnoreCase(methodIntf))) {
					patternMatches = false;
				} else if (!remote && (REMOTE.equalsIgnoreCase(methodIntf) || HOME.equalsIgnoreCase(methodIntf))) {
					patternMatches = false;
				}
			}
		} else {
			if (!methodName.equals(name)) {
				patternMatches = false;
			} else {
				// In a generic match with no method-params, any overload with a matching name is
				// accepted.
				if (methodParamsMetaData != null || !genericMatch) {
					int paramSize = (methodParamsMetaData == null) ? 0 : methodParamsMetaData.getMethodParamList().size();
					// The counts are checked before sameParams, which indexes the descriptor list
					// by argument position.
					if (paramSize != args.length) {
						patternMatches = false;
					} else {
						if (!sameParams(getClassNames(args))) {
							patternMatches = false;
						} else {
							if (methodIntf != null) {
								if (remote && (LOCAL.equalsIgnoreCase(methodIntf) || LOCAL_HOME.equalsIgnoreCase(methodIntf))) {
									patternMatches = false;
								} else if (!remote && (REMOTE.equalsIgnoreCase(methodIntf) || HOME.equalsIgnoreCase(methodIntf))) {
									patternMatches = false;
								}
							}
						}
					}
				}
			}
		}

		return patternMatches;
	}

	/**
	 * Same rules as the Class[] overload, but the arguments are already type-name strings.
	 */
	public boolean patternMatches(String name, String[] args, boolean genericMatch, boolean remote) {
		boolean patternMatches = true;

		if (methodName.equals("*") && genericMatch) {
			if (methodIntf != null) {
				if (remote && (LOCAL.equalsIgnoreCase(methodIntf) || LOCAL_HOME.equalsIgnoreCase(methodIntf))) {
					patternMatches = false;
				} else if (!remote && (REMOTE.equalsIgnoreCase(methodIntf) || HOME.equalsIgnoreCase(methodIntf))) {
					patternMatches = false;
				}
			}
		} else {
			if (!methodName.equals(name)) {
				patternMatches = false;
			} else {
				if (methodParamsMetaData != null || !genericMatch) {
					int paramSize = (methodParamsMetaData == null) ? 0 : methodParamsMetaData.getMethodParamList().size();
					if (paramSize != args.length) {
						patternMatches = false;
					} else {
						if (!sameParams(args)) {
							patternMatches = false;
						} else {
							if (methodIntf != null) {
								if (remote && (LOCAL.equalsIgnoreCase(methodIntf) || LOCAL_HOME.equalsIgnoreCase(methodIntf))) {
									patternMatches = false;
								} else if (!remote && (REMOTE.equalsIgnoreCase(methodIntf) || HOME.equalsIgnoreCase(methodIntf))) {
									patternMatches = false;
								}
							}
						}
					}
				}
			}
		}

		return patternMatches;
	}

	/*
	 * Compares the parameter arguments of the argument list with
	 * the parameter arguments specified in the deployment descriptor.
	 */
	private boolean sameParams(String[] arg) {
		// Uses exact, case-sensitive equality in argument order. Callers make sure the counts are
		// equal, so when methodParamsMetaData is null the array is empty and it is never read.
		boolean sameParams = true;

		for (int i = 0; i < arg.length; i++) {
			if (!arg[i].equals(methodParamsMetaData.getMethodParamList().get(i))) {
				sameParams = false;
				break;
			}
		}

		return sameParams;
	}

	/**
	 * Set the methodIntf attribute.
	 *
	 * @param methodIntf  A string indicating the interface implemented by the bean
	 *                    against which this method is invoked. Valid values are:
	 *                    Home, LocalHome, Local, Remote
	 */
	public void setMethodIntf(String methodIntf) {
		this.methodIntf = methodIntf;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setTransactionType(byte type) {
		this.transactionType = type;
	}

	public void setUnchecked(boolean unchecked) {
		this.unchecked = unchecked;
	}
}
