/*
 * Keeps an in-memory store of users and roles that is loaded from an XML security store file on
 * init and written back through a JRunUsersMetaData tree. Each change updates three things: the
 * users and roles maps, the cross references between them (a Role's member list and a User's
 * role-name list), and the metadata that gets exported. persistChange then either exports the
 * whole store at once (trigger "immediate") or marks it dirty for destroy to write. The
 * initComplete flag separates import from live use: before it is set, nothing is exported, and
 * addRole and addUserToRole leave the metadata alone. Passwords are held as char arrays, plain or
 * produced by the pluggable JRunCrypter, and authenticate compares against them in the matching
 * way.
 */
package jrun.security;

import java.io.File;
import java.io.Serializable;
import java.security.AccessController;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import jrun.security.metadata.JRunUsersMetaData;
import jrun.security.metadata.RoleMetaData;
import jrun.security.metadata.UserMetaData;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;
import solberel.util.Trace;

public class JRunUserManagerService extends ServiceAdapter
    implements JRunUserManager {

  public static final String JRUN_USERS = "jrun-users";

  // FIXME: need to resolve duplication of data in Role and User

  private Map users = Collections.synchronizedMap(new HashMap());
  /**
   * Role name to Role, as users maps name to User; the synchronized wrappers make only single
   * calls atomic, so multi-step updates run inside synchronized methods.
   */
  private Map roles = Collections.synchronizedMap(new HashMap());

  /**
   * Path of the XML store; init turns it into a File, so it must be set before init runs.
   */
  private String securityStore = null;
  /**
   * "immediate" exports on every change; any other value only sets dirty, and destroy exports only
   * when the value is "end".
   */
  private String persistTrigger = "immediate";
  /**
   * Set by persistChange when export is deferred, cleared by destroy.
   */
  private boolean dirty = false;
  /**
   * Whether stored passwords, both in User objects and in the metadata, are crypter output rather
   * than plain text; addUser, changePassword and authenticate branch on it.
   */
  private boolean encrypted = false;
  /**
   * Holds the crypter instance, not a Class; stays the default implementation until
   * setEncrypterClass replaces it.
   */
  private JRunCrypter encrypterClass = new JRunCrypterImpl();
  /**
   * False while importSecurityStore runs; set only as the last step of a successful init.
   */
  private boolean initComplete = false;

  /**
   * Shared by all instances and keyed by getName(), so registering a second manager under the same
   * name replaces the first.
   */
  protected static Map userManagers = Collections.synchronizedMap(new HashMap());

  /**
   * Metadata representation of the users store
   */
  private JRunUsersMetaData jrunUsersMetaData = new JRunUsersMetaData();

  /**
   * Returns null when no manager was registered under that name.
   */
  public static JRunUserManager getJRunUserManager(String objectName) {
    return (JRunUserManager) userManagers.get(objectName);
  }

  public static void setJRunUserManager(JRunUserManager um) {
    userManagers.put( um.getName(), um);
  }

  /**
   * Registers first, then imports, then ensures the guest user, then sets initComplete. Because
   * initComplete is still false, none of these steps exports the file. On an import failure the
   * error is logged and rethrown, initComplete stays false, and the manager stays registered.
   */
  public void init() throws Exception {
    setJRunUserManager(this);
    try {
      importSecurityStore(securityStore);
    } catch (Exception e) {
      getLogger().logError(RB.getString(JRunUserManagerService.class,
                                        "JRunUserManagerService.errorImportingSecurityStore",
                                        securityStore), e);
      throw e;
    }
    // addUser also adds the guest to the metadata, so the next export writes it to the store; when
    // encryption is on, the empty password goes through the crypter.
    if (!users.containsKey("anonymus-guest")) {
      addUser("anonymus-guest", new String(), null);
    }
    initComplete = true;
  }

  /**
   * If exportSecurityStore throws, the exception propagates before dirty is reset, so dirty stays
   * true.
   */
  public void destroy() throws Exception {
    if (dirty &&
        persistTrigger.equals("end")) {
      exportSecurityStore(securityStore);
    }
    dirty = false;
  }

  public void setSecurityStore(String storename) {
    this.securityStore = storename;
  }

  public String getSecurityStore() {
    return securityStore;
  }

  /**
   * Reports the class name of the current crypter instance; authenticate builds a fresh instance
   * from this name.
   */
  public String getEncrypterClass() {
    return encrypterClass.getClass().getName();
  }

  /**
   * Loads the class by name and calls its no-argument constructor. If loading fails, crypter stays
   * null, so both the catch block and the instanceof check log an error, and the current crypter
   * is kept. Passwords already stored are not re-encrypted.
   */
  public void setEncrypterClass(String encrypterClassName) {
    if (Trace.security) {
      Trace.trace("Plugging in Encryption class: "+
                  encrypterClassName);
    }

    Class encClass = null;
    Object crypter = null;

    // See if we can instantiate a class
    try {
      encClass = Class.forName(encrypterClassName);
      crypter  = encClass.newInstance();
    } catch (Exception e) {
      getLogger().logError("Not able to use Encrypter class: "+encrypterClassName+
                           ", using default encryption instead", e);
    }

    // Assign the encrypter, if that worked
    if (crypter instanceof JRunCrypter) {
      this.encrypterClass = (JRunCrypter)crypter;
    } else {
      getLogger().logError("Encrypter class: "+encrypterClassName+
                           " is not an instance of JRunCrypter, using default encryption instead");
    }
  }

  public boolean isUser(String username) {
    return users.containsKey(username);
  }

  public boolean isRole(String rolename) {
    return roles.containsKey(rolename);
  }

  /**
   * A duplicate name logs a warning and returns false. A null password stays null in both the User
   * and the metadata. The metadata entry is added even before init completes, which is how the
   * guest user reaches the file.
   */
  public synchronized boolean addUser(String username,
                                      String password, String description) {
    if (users.containsKey(username)) {
      getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                          "JRunUserManagerService.userAlreadyExists", username));
      return false;
    }

    User user = null;
    String encryptedPassword = null;

    char[] pwArray = null;
    if (encrypted) {
      encryptedPassword = (password == null)?
          null: encrypterClass.encrypt(password);

      pwArray = (encryptedPassword == null)?
          null: encryptedPassword.toCharArray();
    } else {
      pwArray = (password == null)?
          null: password.toCharArray();
    }
    user = new User(username, pwArray, description);
    users.put(username, user);

    UserMetaData um =
        new UserMetaData(username,
                         (encrypted)? encryptedPassword: password);
    if (description != null) {
      um.setDescription(description);
    }
    jrunUsersMetaData.addUser(um);

    return persistChange();
  }

  /**
   * A duplicate name returns false without a warning. During import the metadata already holds the
   * role entries read from the file, so a new RoleMetaData with an empty user list is added only
   * after init.
   */
  public synchronized boolean addRole(String roleName, String description) {
    if (roles.containsKey(roleName)) {
      return false;
    }

    // create the role and add to hashmap
    Role role = new Role(roleName, description);
    roles.put(roleName, role);

    if (initComplete) {
      RoleMetaData rm = new RoleMetaData(roleName, new ArrayList());
      if (description != null) {
        rm.setDescription(description);
      }
      jrunUsersMetaData.addRole(rm);
    }

    return persistChange();
  }

  /**
   * Both the role and the user must already exist. User.addRoleName always returns true, so after
   * a new membership the result comes from persistChange.
   */
  public synchronized boolean addUserToRole(String rolename, String username) {
    if (!roles.containsKey(rolename)) {
      return false;
    }
    Role role = (Role) roles.get(rolename);

    if (!users.containsKey(username)) {
      getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                          "JRunUserManagerService.createUserFirst", username));
      return false;
    }
    User user = (User) users.get(username);

    // addMember returns false for an existing member; this is the only guard against duplicate
    // entries in the user's role list, since addRoleName does not check for them.
    if (role.addMember(user)) {
      if (initComplete) {
        RoleMetaData rm = jrunUsersMetaData.getRole(rolename);
        if (rm != null) {
          rm.addUserName(username);
        }
      }
      if (user.addRoleName(rolename)) {
        return persistChange();
      }
      else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Counts the names for which addUserToRole succeeded; each of those calls has already persisted.
   * For example, with names a, b and an unknown c, the count is 2 and, under "immediate", the file
   * is written three times. If the final persist fails, 0 is returned even though the members were
   * added.
   */
  public synchronized int addUsersToRole(String rolename, Collection usernames) {
    int count = 0;
    if (!roles.containsKey(rolename)) {
      getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                          "JRunUserManagerService.createRoleFirst", rolename));
      return 0;
    }
    for (Iterator e = usernames.iterator(); e.hasNext(); ) {
      String thisUserName = (String) e.next();
      if (addUserToRole(rolename, thisUserName)) {
        count++;
      }
    }
    if (persistChange()) {
      return count;
    } else {
      return 0;
    }
  }

  /**
   * Walks the user's own role-name list and changes only Role member lists and role metadata, so
   * the list being iterated is not modified. The user is then dropped from both the map and the
   * metadata.
   */
  public synchronized boolean removeUser(String username) {
    // is the user null?
    if (!users.containsKey(username)) {
      getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                          "JRunUserManagerService.deletingInvalidUser", username));
      return false;
    }
    User thisUser = (User) users.get(username);

    // remove all instances of this user in all roles
    for (Iterator i = thisUser.getRoleNames(); i.hasNext(); ) {
      String rolename = (String)i.next();
      Role thisRole = (Role) roles.get(rolename);
      thisRole.removeMember(thisUser);

      // change jdm
      RoleMetaData rm = jrunUsersMetaData.getRole(rolename);
      rm.removeUserName(username);
    }

    // finally, remove it from the list
    users.remove(username);
    jrunUsersMetaData.removeUser(username);

    return persistChange();
  }

  /**
   * Role.removeMember reports true even when the user was not a member, so the membership check
   * really happens in removeRoleName. When that returns false, nothing is persisted.
   */
  public synchronized boolean removeFromRole(String rolename, String username) {
    Role thisRole = (Role) roles.get(rolename);
    User thisUser = (User) users.get(username);
    if (thisRole != null && thisUser != null) {
      if (thisRole.removeMember(thisUser)) {
        // change jdm
        RoleMetaData rm = jrunUsersMetaData.getRole(rolename);
        rm.removeUserName(username);

        if (thisUser.removeRoleName(rolename)) {
          return persistChange();
        } else {
          return false;
        }
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public synchronized boolean removeRole(String roleName) {
    // Removing first and testing the returned value handles an unknown role in a single map call.
    Role thisRole = (Role) roles.remove(roleName);
    if (thisRole == null) {
      return false;
    }
    // Is the role used by a User?
    for (Enumeration e = thisRole.members(); e.hasMoreElements(); ) {
      User u = (User) e.nextElement();
      if (u != null) {
        u.removeRoleName(roleName);
      }
    }
    // change jdm
    jrunUsersMetaData.removeRole(roleName);
    return persistChange();
  }

  /**
   * Throws AccessControlException if the calling context lacks RuntimePermission
   * getSecurityContext. An unknown user yields null rather than an exception. On success a new
   * SimplePrincipal is returned, not the stored User.
   */
  public Principal authenticate(String username, char[] password)
      throws LoginException {
    RuntimePermission perm = new RuntimePermission("getSecurityContext");
    AccessController.checkPermission(perm);
    User thisUser = (User) users.get(username);
    if (thisUser == null) {
      getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                          "JRunUserManagerService.invalidUserName", username));
      return null;
    }
    // The user was found just above; this check fails only if the user is removed between the two
    // unsynchronized lookups.
    if (isUser(username)) {
      char[] pw = thisUser.getPassword();

      if (isEncrypted()) {
        String encrypterName = getEncrypterClass();
        boolean succeeded = false;

        try {
          // A new crypter is built from the class name on every call. Any failure here, including
          // a null stored password (new String on a null array throws), is reported as a bad
          // encrypter.
          JRunCrypter crypter =
              (JRunCrypter) Class.forName(encrypterName).newInstance();
          succeeded = crypter.matches(new String(pw), new String(password));
        } catch (Exception e) {
          throw new LoginException(RB.getString(XMLLoginModule.class,
                                                "XMLLoginModule.badEncrypter", encrypterName));
        }
        if (!succeeded) {
          throw new LoginException(RB.getString(XMLLoginModule.class,
                                                "XMLLoginModule.LoginFailed"));
        }
      } else {
        // Plain comparison, for example stored "abc" against given "abd": the lengths of 3 match,
        // then index 2 differs, which throws LoginFailed.
        if (password == null || pw == null ||
            password.length != pw.length) {
          throw new LoginException(RB.getString(XMLLoginModule.class,
                                                "XMLLoginModule.LoginFailed"));
        }
        for (int i = 0; i < pw.length; i++) {
          if (password[i] != pw[i]) {
            throw new LoginException(RB.getString(XMLLoginModule.class,
                                                  "XMLLoginModule.LoginFailed"));
          }
        }
      }
      return new SimplePrincipal(username);
    }
    throw new LoginException(RB.getString(XMLLoginModule.class,
                                          "XMLLoginModule.LoginFailed"));
  }

  /**
   * A null role name returns a copy of all user names. An unknown role returns an empty list after
   * a warning. Otherwise members are listed in the order they were added.
   */
  public Collection getUsers(String roleName) {
    if (roleName == null) {
      return new ArrayList(users.keySet());
    }
    ArrayList roleUsers = new ArrayList();
    Role thisRole = (Role) roles.get(roleName);
    if (thisRole == null) {
      getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                          "JRunUserManagerService.invalidRoleName", roleName));
      return roleUsers;
    }
    for (Enumeration e = thisRole.members(); e.hasMoreElements(); ) {
      User u = (User) e.nextElement();
      roleUsers.add(u.getName());
    }
    return roleUsers;
  }

  /**
   * A null user name returns a copy of all role names. Otherwise the user's role names are copied
   * into a new list.
   */
  public Collection getRoles(String userName) {
    if (userName == null) {
      return new ArrayList(roles.keySet());
    }
    ArrayList rolenames = new ArrayList();
    User thisUser = (User) users.get(userName);
    if (thisUser == null) {
      getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                          "JRunUserManagerService.invalidRoleName", userName));
      return rolenames;
    }
    for (Iterator iter = thisUser.getRoleNames(); iter.hasNext(); ) {
      String thisRoleName = (String) iter.next();
      rolenames.add(thisRoleName);
    }
    return rolenames;
  }

  /**
   * The lookup is by name only, so any Principal with a matching name is accepted. An unknown name
   * gives false.
   */
  public boolean isUserInRole(Principal p, String rolename) {
    String username = p.getName();
    User thisUser = (User) users.get(username);
    if (thisUser == null) {
      getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                          "JRunUserManagerService.invalidUserName", username));
      return false;
    }
    return thisUser.isUserInRole(rolename);
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  /**
   * Before init, the flag is simply set; import uses this because passwords in the file are
   * already encrypted. After init, turning encryption off is refused, and turning it on
   * re-encrypts every stored password.
   */
  public void setEncrypted(boolean encrypted) {
    // Stored passwords are already encrypted and cannot be restored to plain text
    if (initComplete && this.encrypted && !encrypted) {
      getLogger().logWarning("Encryption cannot be turned off once passwords are stored encrypted");
      return;
    }
    // Should we encrypt all existing passwords?
    if (initComplete &&
        !this.encrypted &&
        encrypted &&
        encrypterClass != null) {
      for (Iterator it = users.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry userEntry = (Map.Entry)it.next();
        String userName     = (String)userEntry.getKey();
        User   user         = (User)userEntry.getValue();
        char[] password     = user.getPassword();
        if (password != null) {
          String userPassword = new String(password);
          String newPassword  = encrypterClass.encrypt(userPassword);

          // The flag is still false here, so changePassword takes its plain branch: it matches the
          // old plain text and stores the already encrypted value as-is. If the flag were set
          // first, it would try to match the plain value through the crypter and encrypt it a
          // second time.
          changePassword(userName, userPassword, newPassword);
        }
      }
    }
    this.encrypted = encrypted;

    // Records the flag in the metadata so the exported file says whether its passwords are
    // encrypted.
    jrunUsersMetaData.setEncryption(encrypted);
    persistChange();
  }

  public String getRoleDescription(String roleName) {
    Role thisRole = (Role) roles.get(roleName);
    if (thisRole != null) {
      return thisRole.getDescription();
    }
    getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                        "JRunUserManagerService.invalidRoleName", roleName));
    return null;
  }

  public String getUserDescription(String userName) {
    User thisUser = (User) users.get(userName);
    if (thisUser != null) {
      return thisUser.getDescription();
    }
    getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                        "JRunUserManagerService.invalidUserName", userName));
    return null;
  }

  public boolean changeUserDescription(String username, String newdescription) {
    User thisUser = (User) users.get(username);
    if (thisUser == null) {
      getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                          "JRunUserManagerService.invalidUserName", username));
      return false;
    }
    thisUser.description = newdescription;

    // change jdm
    UserMetaData um = jrunUsersMetaData.getUser(username);
    if (um != null) {
      um.setDescription(newdescription);
    }

    return persistChange();
  }

  public boolean changeRoleDescription(String rolename, String newdescription) {
    Role thisRole = (Role) roles.get(rolename);
    if (thisRole == null) {
      getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                          "JRunUserManagerService.invalidRoleName", rolename));
      return false;
    }
    thisRole.description = newdescription;

    // change jdm
    RoleMetaData rm = jrunUsersMetaData.getRole(rolename);
    if (rm != null) {
      rm.setDescription(newdescription);
    }
    return persistChange();
  }

  /**
   * Returns false only when an export throws; before init it writes nothing and still returns
   * true. exportSecurityStore logs the failure too, so it is logged twice.
   */
  private boolean persistChange() {
    try {
      if (initComplete) {
        if (persistTrigger.equals("immediate")) {
          exportSecurityStore(securityStore);
        } else {
          dirty = true;
        }
      }
      return true;
    } catch (Exception e) {
      getLogger().logError(RB.getString(JRunUserManagerService.class,
                                        "JRunUserManagerService.errorPersistingChange", securityStore), e);
      return false;
    }
  }

  /**
   * Users are loaded before roles because addUserToRole rejects names not yet in the users map.
   * Passwords are taken as stored in the file, with no encryption applied. A duplicate user is
   * warned about and skipped.
   */
  protected void importSecurityStore(String filename)
      throws Exception {
    File file = new File(filename);

    // change jdm
    jrunUsersMetaData.importXML(file.toURL());
    if (jrunUsersMetaData.isEncryption()) {
      setEncrypted(true);
    }

    for (Iterator iterator = jrunUsersMetaData.getUserMetaData();
         iterator.hasNext(); ) {
      UserMetaData userMetaData = (UserMetaData) iterator.next();
      if (users.containsKey(userMetaData.getUserName())) {
        getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                            "JRunUserManagerService.userAlreadyExists",
                                            userMetaData.getUserName()));
      } else {
        String password = userMetaData.getPassword();
        User user = new User(userMetaData.getUserName(),
                             (password == null)? null: password.toCharArray(),
                             userMetaData.getDescription());
        users.put(userMetaData.getUserName(), user);
      }
    }

    // import roles
    for (Iterator roleIterator = jrunUsersMetaData.getRoleMetaData();
         roleIterator.hasNext(); ) {
      RoleMetaData roleMetaData = (RoleMetaData) roleIterator.next();
      // addRole and addUserToRole run with initComplete false, so they neither touch the metadata
      // nor export. A duplicate role skips its member list, and unknown member names are warned
      // about and skipped.
      if (addRole(roleMetaData.getRoleName(),
                  roleMetaData.getDescription())) {
        for (Iterator usernameIterator = roleMetaData.getUserNames();
             usernameIterator.hasNext(); ) {
          String username = (String)usernameIterator.next();
          addUserToRole(roleMetaData.getRoleName(), username);
        }
      }
    }
  }

  /**
   * Points the metadata at the file, sets its document type identifiers, then writes the whole
   * document. Errors are logged and rethrown to the caller.
   */
  protected void exportSecurityStore(String filename)
      throws Exception {
    try {
      File outFile = new File(filename);

      // change jdm
      jrunUsersMetaData.setMetaDataSource(outFile);
      jrunUsersMetaData.setPublicID("-//Macromedia, Inc.//DTD jrun-users 4.0//EN");
      jrunUsersMetaData.setSystemID("http://jrun.macromedia.com/dtds/jrun-users.dtd");

      jrunUsersMetaData.exportDocument();
    } catch (Exception e) {
      getLogger().logError(RB.getString(JRunUserManagerService.class,
                                        "JRunUserManagerService.errorExportingSecurityStore", filename), e);
      throw e;
    }
  }

  /**
   * In the plain branch the old password must match the stored one character by character; a
   * length mismatch or a null new password returns false. For example, stored "abc", old "abc" and
   * new "xyz" stores a fresh array holding "xyz". In the encrypted branch the crypter checks the
   * old password and the new one is stored encrypted.
   */
  public boolean changePassword(String username,
                                String oldpassword,
                                String newpassword) {
    // fetch the user
    User thisUser = (User) users.get(username);
    if (thisUser == null) {
      getLogger().logWarning(RB.getString(JRunUserManagerService.class,
                                          "JRunUserManagerService.invalidUserName", username));
      return false;
    }
    if (!encrypted) {
      char[] pw = thisUser.password;
      char[] oldpasswordChar = oldpassword.toCharArray();

      if (pw.length != oldpasswordChar.length) {
        getLogger().logWarning(RB.getString(this,
                                            "JRunUserManagerService.BadOldPassword", username));
        return false;
      }
      for (int i = 0; i < pw.length; i++) {
        if (oldpasswordChar[i] != pw[i]) {
          getLogger().logWarning(RB.getString(this,
                                              "JRunUserManagerService.BadOldPassword", username));
          return false;
        }
      }
      if (newpassword == null) {
        getLogger().logWarning(RB.getString(this,
                                            "JRunUserManagerService.NullNewPassword", username));
        return false;
      }
      char[] newpasswordChar = newpassword.toCharArray();

      thisUser.password = new char[newpasswordChar.length];
      System.arraycopy(newpasswordChar, 0, thisUser.password,
                       0, newpasswordChar.length);
    } else {
      if (!encrypterClass.matches(new String(thisUser.password),
                                  oldpassword)) {
        return false;
      }

      String encryptedPassword = encrypterClass.encrypt(newpassword);
      char[] newpasswordChar   = encryptedPassword.toCharArray();

      thisUser.password = new char[newpasswordChar.length];
      System.arraycopy(newpasswordChar, 0, thisUser.password,
                       0, newpasswordChar.length);
    }

    // change jdm
    UserMetaData um = jrunUsersMetaData.getUser(username);
    // The metadata takes the stored form, so the next export matches what is held in memory.
    um.setPassword(new String(thisUser.password));

    return persistChange();
  }

  /**
   * A principal carrying the password, the names of its roles and a description.
   * changeUserDescription and changePassword write its fields directly.
   */
  class User extends SimplePrincipal implements Serializable {
    private char[] password;
    private ArrayList rolenames;
    private String description = null;

    public User(String username, char[] password,
                String description) {
      super(username);
      this.password = password;
      this.rolenames = new ArrayList();
      this.description = description;
    }

    public String getDescription() {
      return description;
    }

    public char[] getPassword() {
      return password;
    }

    /**
     * Appends without a duplicate check and always returns true.
     */
    public boolean addRoleName(String rolename) {
      rolenames.add(rolename);
      return true;
    }

    /**
     * Removes the first equal entry and returns at once, so the loop index is never used after the
     * removal; returns false when the name is absent.
     */
    public boolean removeRoleName(String rolename) {
      int size = rolenames.size();
      for (int i = 0; i < size; i++) {
        String thisRoleName = (String)rolenames.get(i);
        if (thisRoleName.equals(rolename)) {
          rolenames.remove(rolename);
          return true;
        }
      }
      return false;
    }

    /**
     * Logs the whole role list at debug level on every check, then does a linear scan.
     */
    public boolean isUserInRole(String rolename) {
      getLogger().logDebug("user " + this.getName() + " in role " + rolename + ", list = " + rolenames);
      for (int i = 0; i < rolenames.size(); i++) {
        String thisRoleName = (String)rolenames.get(i);
        if (thisRoleName.equals(rolename)) {
          return true;
        }
      }
      return false;
    }

    public final Iterator getRoleNames() {
      return rolenames.iterator();
    }
  }

  /**
   * A principal whose Vector holds User objects; isMember casts every element to User.
   */
  private class Role extends SimplePrincipal implements Serializable {
    private Vector members;
    private String description = null;

    public Role(String name, String description) {
      super(name);
      this.members = new Vector();
      this.description = description;
    }

    public String getDescription() {
      return description;
    }

    /**
     * Returns how many of the given principals were newly added; existing members are skipped.
     */
    public int addMembers(ArrayList newMembers) {
      int count = 0;
      for (int i = 0; i < newMembers.size(); i++) {
        if (addMember( (Principal) newMembers.get(i))) {
          count++;
        }
      }
      return count;
    }

    /**
     * Rejects a principal that equals an existing member, so each user appears in a role at most
     * once.
     */
    public boolean addMember(Principal user) {
      if (isMember(user)) {
        return false;
      }
      members.add(user);
      return true;
    }

    public boolean isMember(Principal user) {
      for (int i = 0; i < members.size(); i++) {
        User u = (User) members.elementAt(i);
        if (u.equals(user)) {
          return true;
        }
      }
      return false;
    }

    public Enumeration members() {
      return members.elements();
    }

    /**
     * Removes the first equal element and reports true whether or not one was found.
     */
    public boolean removeMember(Principal user) {
      members.removeElement(user);
      return true;
    }
  }
}
