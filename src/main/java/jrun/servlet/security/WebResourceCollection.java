/*
 * Holds one constrained resource's unique name, allowed roles, HTTP methods and transport
 * guarantee, as built by the security service from a security constraint.
 */
package jrun.servlet.security;

import java.util.Collection;

/**
 * Included in web.xml as web-resource-collection element
 */
public class WebResourceCollection
{
	private String resourceName;
	private Collection roles;
	private Collection methods;
	private String transport;

	public WebResourceCollection(String resourceName, Collection roles,
								 Collection methods, String transport) {
		this.resourceName = resourceName;
		this.roles = roles;
		// An empty method collection is stored as null, so getMethods returns null both when
		// methods were absent and when none were listed.
		if ((methods != null) && (methods.size() == 0))
			methods = null;
		this.methods = methods;
		this.transport = transport;
	}

	public String getResourceName() {
		return resourceName;
	}

	/** A collection of String objects */
	public Collection getRoles() {
		return roles;
	}

	/** A collection of String objects */
	public Collection getMethods() {
		return methods;
	}

	public String getTransport() {
		return transport;
	}
}
