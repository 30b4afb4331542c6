/*
 * Implements the user manager service on top of a pluggable AuthenticationManager, which holds
 * users and roles, and an AuthenticationInterface, which authenticates and checks role membership.
 * Both class names must be set through the two setters before init, which loads them with the
 * thread's context class loader, registers this service in the shared userManagers map under its
 * name, and makes sure an "anonymus-guest" user exists. Add, remove and password-change calls turn
 * an IOException from the manager into a logged error and a false result. Get and set calls for
 * security store, encrypter and encryption throw a RuntimeException.
 */
package jrun.security;

import cydarex.jrun.security.AuthenticationInterface;
import cydarex.jrun.security.AuthenticationManager;
import cydarex.jrun.util.OrderedProperties;

import java.io.IOException;
import java.security.AccessController;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.login.LoginException;

public class JRun31UserManagerService extends JRunUserManagerService implements JRun31UserManagerServiceMBean {

	/**
	 * Fully qualified class names from setAuthenticationManager and setAuthenticationInterface;
	 * Class.forName in init throws if either is still null.
	 */
	private String aManagerStr;
	private String aInterfaceStr;
	private AuthenticationManager aManager;
	private AuthenticationInterface aInterface;

	/**
	 * Looks up a manager registered by setJRunUserManager; returns null when none matches.
	 */
	public static JRunUserManager getJRunUserManager(String objectName) {
		return (JRunUserManager) userManagers.get(objectName);
	}

	/**
	 * Method setJRunUserManager
	 * @param um JRunUserManager
	 * Allows JRunUserManagerService to store itself as a JRunUserManager
	 */
	public static void setJRunUserManager(JRunUserManager um) {
	    userManagers.put(um.getName(),um);
	}

	public void init() throws Exception
	{
		setJRunUserManager(this);
		Class aManagerCls = Class.forName(aManagerStr, true, Thread.currentThread().getContextClassLoader());
		aManager = (AuthenticationManager)aManagerCls.newInstance();
		Class aInterfaceCls = Class.forName(aInterfaceStr, true, Thread.currentThread().getContextClassLoader());
		aInterface = (AuthenticationInterface)aInterfaceCls.newInstance();
		// The interface is initialized with an empty property set, so it gets no configuration
		// from here.
		aInterface.init(new OrderedProperties());
	
		// Adds the guest account with an empty password only if it is missing, so repeated init
		// does not add it twice.
		if(!aManager.isUser("anonymus-guest"))
			aManager.addUser("anonymus-guest","");
	}

	public void destroy() throws Exception
	{
	}

	public void setSecurityStore(String storename) {
	    throw new RuntimeException("Invalid setting for JRun31UserManagerService");
	}
	
	public String getSecurityStore() {
	    throw new RuntimeException("Invalid setting for JRun31UserManagerService");
	}
	public String getEncrypterClass() {
	    throw new RuntimeException("Invalid setting for JRun31UserManagerService");
	}
	public void setEncrypterClass(String encrypterClassName) {
	    throw new RuntimeException("Invalid setting for JRun31UserManagerService");
	}
	
	public boolean isUser(String username) {
		return aManager.isUser(username);
	}

	/**
	 * Linear scan of the manager's role list; a null rolename matches nothing and returns false.
	 */
	public boolean isRole(String rolename) {
		Enumeration myEnum = aManager.getRoleList();
		while(myEnum.hasMoreElements()) {
			String str = (String)myEnum.nextElement();
			if(str.equals(rolename))
				return true;
		}
		return false;
	}

	public synchronized boolean addUser(String username, String password, String description)
	{
		try
		{
			// The description argument is not passed to the manager.
			aManager.addUser(username, password);
			return true;
		}
		catch(IOException ioe)
		{
			getLogger().logError(ioe);
			return false;
		}
	}

	public synchronized boolean addRole(String roleName, String description)
	{
		try
		{
			aManager.addRole(roleName, new String[0], new String[0]);
			return true;
		}
		catch(IOException ioe)
		{
			getLogger().logError(ioe);
			return false;
		}
	}

	public synchronized boolean addUserToRole(String rolename, String username)
	{
		try
		{
			aManager.addToRole (username, new String[]{rolename});
			return true;
		}
		catch(IOException ioe)
		{
			getLogger().logError(ioe);
			return false;
		}
	}

	/**
	 * Counts only the names whose addUserToRole returned true; three names where one add hits an
	 * IOException give 2. The monitor is reentrant, so the nested synchronized call does not
	 * block.
	 */
	public synchronized int addUsersToRole(String rolename, Collection usernames)
	{
		int c = 0;
		for (Iterator iterator = usernames.iterator(); iterator.hasNext();)
		{
			String str = (String) iterator.next();
			if(addUserToRole(rolename, str)) c++;
		}
		return c;
	}

	public synchronized boolean removeUser(String username)
	{
		try
		{
			aManager.removeUser(username);
			return true;
		}
		catch(IOException ioe)
		{
			getLogger().logError(ioe);
			return false;
		}
	}

	public synchronized boolean removeFromRole(String rolename, String username)
	{
		try
		{
			aManager.removeFromRole (username, new String[]{rolename});
			return true;
		}
		catch(IOException ioe)
		{
			getLogger().logError(ioe);
			return false;
		}
	}

	public synchronized boolean removeRole(String roleName)
	{
		try
		{
			aManager.removeRole(roleName);
			return true;
		}
		catch(IOException ioe)
		{
			getLogger().logError(ioe);
			return false;
		}
	}

	/**
	 * Checks if the given username/password represents a valid JRun user principal.
	 *
	 * @param username - Username
	 * @param password - Password
	 * @return the principal returned by the configured authentication interface.
	 */
	public Principal authenticate(String username, char[] password) throws LoginException {
		// Callers need the getSecurityContext RuntimePermission; without it checkPermission throws
		// before any credentials are checked.
		RuntimePermission perm = new RuntimePermission("getSecurityContext");
		AccessController.checkPermission(perm);
		// The char array becomes a String for the interface; a null array throws
		// NullPointerException here.
		return aInterface.authenticate(null, username, new String(password));
	}

	/**
	 * A null roleName lists every user; otherwise only the members of that role.
	 */
	public Collection getUsers(String roleName) {
	    if(roleName == null) {
		return createList(aManager.getUserList());
    	} else {
	    	return createList(aManager.getRoleMembers(roleName));
    	}
	}

	/**
	 * Copies the string elements into a new list; a null enumeration yields an empty list.
	 */
	private List createList(Enumeration e){
	    ArrayList list = new ArrayList();
	    while(e!=null && e.hasMoreElements()){
		String str = (String)e.nextElement();
		list.add(str);
	    }
	    return list;
	}
	
	/**
	 * Tests each known role through isUserInRole with a new SimplePrincipal built from the name,
	 * collecting those that match.
	 */
	public Collection getRoles(String userName) {
	    	SimplePrincipal prin = new SimplePrincipal(userName);
	    	ArrayList list = new ArrayList();
		Enumeration myEnum = aManager.getRoleList();
		while(myEnum.hasMoreElements()) {
			String str = (String)myEnum.nextElement();
			if(isUserInRole(prin, str))
				list.add(str);
		}
		return list;
	}
	
	public boolean isUserInRole(Principal p, String rolename) {
	    return aInterface.isPrincipalInRole(p,rolename);
	}

	public boolean isEncrypted() {
	    throw new RuntimeException("Invalid setting for JRun31UserManagerService");
	}
	public void setEncrypted(boolean encrypted) {
	    throw new RuntimeException("Invalid setting for JRun31UserManagerService");
	}
    
	/**
	 * Descriptions are not kept: these getters always return null and the two change methods
	 * always return false.
	 */
	public String getRoleDescription(String roleName) {
		return null;
	}
	public String getUserDescription(String userName) {
		return null;
	}

	public boolean changeUserDescription(String username, String newdescription) {
			return false;
	}
	public boolean changeRoleDescription(String rolename, String newdescription) {
			return false;
	}
	
	public boolean changePassword(String username, String oldpassword, String newpassword)
	{
		try
		{
			aManager.changePassword(username, oldpassword, newpassword);
			return true;
		}
		catch(IOException ioe)
		{
			getLogger().logError(ioe);
			return false;
		}
	}
	
	public void setAuthenticationManager(String authClass){
		aManagerStr = authClass;
	}
	
	public void setAuthenticationInterface(String authClass){
		aInterfaceStr = authClass;
	}
}
