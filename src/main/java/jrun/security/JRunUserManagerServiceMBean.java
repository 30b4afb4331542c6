package jrun.security;

import java.security.Principal;
import java.util.Collection;

import javax.security.auth.login.LoginException;

import solberel.kernel.ServiceMBean;

/**
 * The <code>JRunUserManagerServiceMBean</code> interface is used to
 * facilitate control of the UserManager implementation.
 *
 */
public interface JRunUserManagerServiceMBean extends ServiceMBean {

  public static final String OBJECT_NAME = "JRunUserManager";

  /**
   * Sets the location of the XML formatted file that contains user and
   * role definitions.
   *
   * @param	storename the location of the store file.
   */
  public void setSecurityStore(String storename);

  /**
   * Get the location of the XML formatted file that contains user and
   * role definitions.
   *
   * @return the location of the store file.
   */
  public String getSecurityStore();

  /**
   * JRunUserManagerService returns null for an unknown user name and throws LoginException on a
   * wrong password. It also requires the "getSecurityContext" runtime permission.
   */
  public Principal authenticate(String username, char[] password)
      throws LoginException;

  public boolean addUser(String username, String password, String description);

  public boolean addRole(String roleName, String description);

  public boolean addUserToRole(String rolename, String username);

  /**
   * JRunUserManagerService returns how many users were added. It returns 0 when the role is
   * unknown or the final save fails.
   */
  public int addUsersToRole(String rolename, Collection usernames);

  public boolean removeUser(String username);

  public boolean removeFromRole(String rolename, String username);

  public boolean removeRole(String roleName);

  public boolean changePassword(String username, String oldpassword,
                                String newpassword);

  public Collection getUsers(String roleName);

  public Collection getRoles(String userName);

  public boolean isUserInRole(Principal p, String rolename);

  public String getRoleDescription(String roleName);

  public String getUserDescription(String userName);

  public boolean changeUserDescription(String username, String newdescription);

  public boolean changeRoleDescription(String rolename, String newdescription);

  /**
   * In JRunUserManagerService, once the store is initialised, encryption can be switched on but
   * not off.
   */
  public void setEncrypted(boolean encrypted);

  public boolean isEncrypted();

  /**
   * Get the name of the class that is used for encrypting
   * and matching passwords
   */
  public String getEncrypterClass();

  public void setEncrypterClass(String encrypterClassName);
}
