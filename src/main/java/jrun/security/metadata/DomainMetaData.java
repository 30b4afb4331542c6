/*
 * Represents one named entry of a login configuration: a name and an ordered list of
 * LoginModuleMetaData. Modules stay in insertion order. write emits the name line, then the
 * modules in that order between braces, in the form AuthConfigParser reads back.
 */
package jrun.security.metadata;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import jrun.security.JRunSecurityException;

import solberel.util.RB;

/**
 * This class contains the data from the loginModules config file 
 * for a domain.
 */
public class DomainMetaData {

	private String name;
	/**
	 * No two elements are equal under LoginModuleMetaData.equals, because addLoginModule rejects
	 * equal modules.
	 */
	private ArrayList loginModules = new ArrayList();

	public DomainMetaData (String name) {
		super();
		setName(name);
	}

	public void addLoginModule(LoginModuleMetaData loginModuleMetaData) throws JRunSecurityException {
		int index = loginModules.indexOf(loginModuleMetaData);
		if(index != -1)
			throw new JRunSecurityException(RB.getString(this, "DomainMetaData.LoginModuleExists"));
		loginModules.add(loginModuleMetaData);
	}

	public void removeLoginModule(LoginModuleMetaData loginModuleMetaData) throws JRunSecurityException {
		int index = loginModules.indexOf(loginModuleMetaData);
		if(index == -1)
			throw new JRunSecurityException(RB.getString(this, "DomainMetaData.LoginModuleNotExists"));
		// Removes the stored element equal to the argument, which may be a different object from
		// the one passed in.
		loginModules.remove(index);
	}

	public Iterator getLoginModules() {
		return loginModules.iterator();
	}

	/**
	 * Returns the held instance equal to the argument, or null. A caller can build a probe from
	 * class, flag and options and get back the stored object.
	 */
	public LoginModuleMetaData getLoginModule(LoginModuleMetaData loginModuleMetaData) {
		for(Iterator iterator = loginModules.iterator(); iterator.hasNext();) {
			LoginModuleMetaData current = (LoginModuleMetaData)iterator.next();
			if(current.equals(loginModuleMetaData)) {
				return current;
			}
		}

		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * For example: a line 'other', then '{', one line per module such as 'Cls required;', then
	 * '};'.
	 */
	public void write (PrintWriter writer) {
		writer.println(name);
		writer.println("{");
		for(Iterator iterator = loginModules.iterator(); iterator.hasNext();)
			((LoginModuleMetaData)iterator.next()).write(writer);
		writer.println("};");
	}
}
