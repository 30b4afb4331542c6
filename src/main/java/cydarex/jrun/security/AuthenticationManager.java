package cydarex.jrun.security;

import java.util.Enumeration;

/**
 * The main entry point for the Authentication Service is an object which
 * implements the AuthenticationManager interface.  This manager is
 * responsible for keeping the following lists:
 * <br>
 * <i><ul><li> A List of UserNames that are allowed to login
 *        <li> The Groups that they belong to
 *        <li> The Roles they can play
 * </ul></i><br>Using these lists the AuthenticationManager can determine if
 * someone who is trying to login is allowed to and what roles they can play
 * while logged in.
 * For instance
 * <br> If Bill wants to login as admin it must check:
 * <ul>
 * <li>  that Bill is a valid entry in the User list.
 * <li>  that the password is correct for Bill
 * <li>  that there is a role entry for admin and that Bill is assigned to
 *         that role <ie><ul>
 * <li>  <B>OR</B> that there is a group called admin and that Bill is a
 *         member of that group and that there is a role entry for the admin
 *         group and that at least one user has been assigned to that group
 *         </ul></ie>
 * </ul>
  *
 **/
public interface AuthenticationManager {

    /**
     * Decides whether a String is a valid user
     * @param user The User to search for
     * @return the decision
     */
    public boolean isUser(String user);

   /**
     * Decides whether a User is a member of a given Group
     * @param user The User to Search for
     * @param group The Group to check the User for
     * @return the decision
     */
    public boolean isUserInGroup(String user, String group);

    /**
     * Decides whether a User is assigned to a given Role
     * @param user The User to search for
     * @param role The Role to check for the User
     * @return the decision
     */
    public boolean isUserInRole(String user, String role);

    /**
     * add a User entry to the list of valid Users for this Realm.
     * @param user The UserName
     * @param password The Password
     * @return the result of the operation
     */
    public boolean addUser(String user, String password) throws java.io.IOException;

    /**
     * add a User entry to the list of valid Users for this Realm.
     * @param user The UserName
     * @param password The Password
     * @param groups An optional list of group names to add this user to
     * @param roles An optional list of role names to add this user to
     * @return the result of the operation
     */
    public boolean addUser(String user, String password, String[] groups, String[] roles) throws java.io.IOException;

    /**
     * Change a User's Password.
     * @param user The UserName
     * @param oldPassword The Old Password
     * @param newPassword The New Password
     * @return the result of the operation
     */
    public boolean changePassword(String user, String oldPassword, String newPassword) throws java.io.IOException;

    /**
     * Revoke a User from the list of valid Users for this Realm.
     *      @param user The UserName to Remove
     *      @return the result of the operation
     */
    public boolean removeUser(String user) throws java.io.IOException;

    /**
     * List all th UserNames of the Users assigned to this Realm.
     *
     *      @return an Enumeration of UserNames
     */
    public Enumeration getUserList();

    /**
     * List all the Groups assigned to this Realm
     *
     *      @return an Enumeration of group names as Strings
     */
    public Enumeration getGroupList();

    /**
     * List the UserNames of the Users assigned to a Group
     *
     * @param groupName A String that maps to a Group name
     * @return An Enumeration of UserName strings
     */
     public Enumeration getGroupMembers(Object groupName);

    /**
     * List all the Roles assigned to this Realm
     *
     *      @return an Enumeration of role names as Strings
     */
    public Enumeration getRoleList();

    /**
     * List the Users assigned to a Role
     *
     * @param roleName A String that maps to a Role name
     * @return an Enumeration of UserNames
     */
     public Enumeration getRoleMembers(Object roleName);
    /**
     * Add a Group to this Realm.  Assign Users and Roles to this Group.
     *
     * @param groupName A name for this Group
     * @param users An array of UserNames to be added to this Group
     * @param roles An array of Role names to be added to this Group
     * @return the result of the operation
     */
    public boolean addGroup(String groupName, String[] users, String[] roles)  throws java.io.IOException;

    /**
     * Add Users to an existing Group.
     *
     * @param groupName The group to be modified
     * @param users An array of UserNames to be added to this Group
     * @return the result of the operation
     */
    public boolean addToGroup(String groupName, String[] users)  throws java.io.IOException;

    /**
     * Remove Users from an existing Group.
     *
     * @param groupName The group to be modified
     * @param users An array of UserNames to be removed from this Group
     * @return the result of the operation
     */
    public boolean removeFromGroup(String groupName, String[] users)  throws java.io.IOException;
    /**
     * Remove a Group entry from the list of valid Groups for this Realm.
     *      @param groupName The GroupName to Remove
     *      @return the result of the operation
     */
    public boolean removeGroup(String groupName) throws java.io.IOException;

    /**
     * Add a Role to this Realm.  Assign Users and Groups to this Role.
     *
     * @param roleName A name for this Role
     * @param users An array of UserNames to be added to this Role
     * @param groups An array of Group names to be added to this Role
     * @return the result of the operation
     */
    public boolean addRole(String roleName, String[] users, String[] groups)  throws java.io.IOException;

    /**
     * Add Users to an existing Role.
     *
     * @param roleName The role to be modified
     * @param users An array of UserNames to be added to this Role
     * @return the result of the operation
     */
    public boolean addToRole(String roleName, String[] users)  throws java.io.IOException;

    /**
     * Remove Users from an existing Role.
     *
     * @param roleName The role to be modified
     * @param users An array of UserNames to be removed from this Role
     * @return the result of the operation
     */
    public boolean removeFromRole(String roleName, String[] users)  throws java.io.IOException;
     /**
     * Remove a Role entry from the list of valid Roles for this Realm.
     *      @param roleName The RoleName to Remove
     *      @return the result of the operation
     */
    public boolean removeRole(String roleName) throws java.io.IOException;
}
