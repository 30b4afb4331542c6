package solberel.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import jrun.deployment.resource.DataSourceMetaData;
import jrun.deployment.resource.JRunResourcesMetaData;
import jrun.security.JRunCrypterImpl;
import jrun.security.metadata.JRunUsersMetaData;
import jrun.security.metadata.RoleMetaData;
import jrun.security.metadata.UserMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;

import solberel.kernel.JRun;
import solberel.server.ServerManagement;
import solberel.server.metadata.ServerMetaData;
import solberel.server.metadata.ServersMetaData;
import solberel.util.FileUtils;
import solberel.util.OrderedProperties;
import solberel.util.PropertiesUtil;
import solberel.util.RB;
import solberel.xml.MetaDataException;
import solberel.xml.XMLScript;

/**
 * JRun3.1 Migration utility.
 * @see solberel.server.ServerManagement
 */
public class JRun31Migration
{
  private String jrunLoc;
  private JRun31 jrun31;
  private String jrun31Loc;
  private MigrationView view;
  private boolean backupJRunXml = false;
  private ArrayList migrated = new ArrayList();

  /**
   * Create an instance of the migration utility.
   * @param oldJRunLoc The root directory of the JRun3.1 install
   */
  public JRun31Migration(String oldJRunLoc)
  {
    migrate(oldJRunLoc);
  }

  /**
   * Process the migration.
   * @param oldJRunStr The root directory of the JRun3.1 install
   */
  private void migrate(String oldJRunStr)
  {
    jrun31Loc = fixDirectoryStr(oldJRunStr);
    jrunLoc = fixDirectoryStr(JRun.getRootDirectory());

    try {
      view = new MigrationView(jrunLoc);
      view.begin();
      jrun31 = new JRun31(jrun31Loc, view);

      if (jrun31.isValid() == false) {
        view.error(RB.getString(this, "JRun31Migration.Invalid31Home", jrun31Loc));
      } else {
        migrateServers();
        migrateUsersProp();
        migrateServersLib();
      }
    } catch (Exception e) {
      view.error(e);
    }
    view.end();
  }


  /**
   * Migrate servers from version 3.1.
   * @throws FileNotFoundException server properties file not found
   * @throws IOException could not read the server properties
   */
  private void migrateServers() throws FileNotFoundException, IOException
  {
    Properties props = jrun31.getServers();
    Iterator iterator = props.entrySet().iterator();
    while (iterator.hasNext()){
      Map.Entry entry = (Map.Entry) iterator.next();
      migrateServer((String) entry.getKey(), fixDirectoryStr((String) entry.getValue()));
    }
  }


  /**
   * Migrate servers for the specified name and directory.
   * @param name The server name to migrate
   * @param oldServerPath The JRun3.1 server directory to migrate
   * @throws IOException could not read the server properties
   */
  private void migrateServer(String name, String oldServerPath) throws IOException
  {
    Properties serverProps = jrun31.getServerProperties(oldServerPath);

    String serverPath = null;
    boolean failure = false;
    // The admin server is never recreated. Marking it as failed keeps it out of the migrated list,
    // so no ports, data sources, apps or users are migrated for it.
    if (name.equals("admin")) {
      view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingServer", name));
      view.println(RB.getString(this, "JRun31Migration.AdminNotMigrated"));
      failure = true;
    } else {
      try {
        ServerMetaData serverData = ServerManagement.getServersMetaData().getServer(name);
        String origName = name;
        int count = 1;
        // The counter starts at 2 for the first retry, so an existing "default" is tried as
        // "default2", then "default3", and so on, until ServerManagement knows no server by that
        // name.
        while (serverData != null) {
          // append a counter until the name is not taken by an existing server
          count++;
          name = origName + count;
          serverData = ServerManagement.getServersMetaData().getServer(name);
        }
        if (origName.equals(name)) {
          view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingServer", name));
        } else {
          view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingRenamedServer", origName, name));
          view.warning(RB.getString(this, "JRun31Migration.ServerExists", origName, name));
          view.println("");
        }

        serverPath = jrunLoc + "servers/" + name + "/";
        view.println(RB.getString(this, "JRun31Migration.CreatingServer", name, serverPath));
        ServerManagement.createServer(name, serverPath, jrunLoc + "servers/template.zip");

        // copy lib to new server directory
        copyDir(oldServerPath + "lib/", serverPath + "SERVER-INF/lib");

        view.println("");
        view.println(RB.getString(this, "JRun31Migration.JavaSettingsNotMigrated"));
      } catch (Exception e) {
        failure = true;
        view.error(RB.getString(this, "JRun31Migration.ServerError", name), e);
      }
    }
    // The section is closed before the follow-up steps, because each of those steps opens its own
    // section.
    view.sectionEnd();
    if (!failure) {
      // Only servers that were created successfully are recorded here. migrateUsersProp later
      // updates jrun-users.xml for these names only, which is why it has to run after
      // migrateServers.
      migrated.add(name);
      migrateServerPorts(name, serverPath, serverProps, oldServerPath);
      migrateServerDatasources(name, serverPath, serverProps, oldServerPath);
      migrateServerApps(name, serverPath, serverProps, oldServerPath);
    }
  }


  /**
   * Migrate ports for the specified server.
   * @param name The server name to migrate
   * @param serverPath The new server directory
   * @param serverProps The JRun3.1 properties of the server we're migrating
   * @param oldServerPath The JRun3.1 server directory to migrate
   */
  private void migrateServerPorts(String name, String serverPath, Properties serverProps, String oldServerPath)
  {
    view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingPorts", name));
    try {
      String jrunXML = serverPath + "SERVER-INF/jrun.xml";
      view.println(RB.getString(this, "JRun31Migration.Editing", jrunXML));
      backupDocument(jrunXML);
      backupJRunXml = true;

      ArrayList args = new ArrayList();
      args.add("-i");
      args.add(jrunXML);

      String port = serverProps.getProperty("web.endpoint.main.port");
      if (port != null) {
        // 8100 is not carried over as the web port; it is changed to 8099 before it is written to
        // jrun.xml.
        if (port.equals("8100")) port = "8099";
        view.println(RB.getString(this, "JRun31Migration.ChangingWebService", port));

        args.add("-s");
        args.add("//service[@name=\"WebService\"]/attribute[@name=\"port\"]/text()");
        args.add(port);
      }

      port = serverProps.getProperty("jcp.endpoint.main.port");
      if (port != null) {
        view.println(RB.getString(this, "JRun31Migration.ChangingProxyService", port));

        args.add("-s");
        args.add("//service[@name=\"ProxyService\"]/attribute[@name=\"port\"]/text()");
        args.add(port);
      }

      // save the file
      view.println("");
      String[] scriptArgs = new String[args.size()];
      args.toArray(scriptArgs);
      // All edits are passed to XMLScript in a single call, with "-i" naming the file. Each "-s"
      // is followed by an XPath and then the new value. If neither port property is present, the
      // call gets only the file arguments.
      XMLScript.command(scriptArgs);

    } catch (Exception e) {
      view.error(e);
    }
    view.sectionEnd();
  }

  /**
   * Migrate datasources for the specified server.
   * @param name The server name to migrate
   * @param serverPath The new server directory
   * @param serverProps The JRun3.1 properties of the server we're migrating
   * @param oldServerPath The JRun3.1 server directory to migrate
   * @throws FileNotFoundException jrun-resources.xml file not found
   * @throws IOException could not write/read to jrun-resources.xml
   */
  private void migrateServerDatasources(String name, String serverPath, Properties serverProps, String oldServerPath) throws FileNotFoundException, IOException
  {
    view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingDataSources", name));
    view.warning(RB.getString(this, "JRun31Migration.NotAutoBound"));
    view.println("");
    try {

      Hashtable dsns = new Hashtable();
      Hashtable props = new Hashtable();

      OrderedProperties initParams = PropertiesUtil.getChildren(serverProps, "jdbc");
      Enumeration paramEnum = initParams.propertyNames();

      while (paramEnum.hasMoreElements()) {
        String param = (String) paramEnum.nextElement();
        if (!("class".equals(param))) {
          String dsname = getHead(param);
          String dskey = getTail(param);

          // Keys are split at the first dot. For example, "jdbc.mydb.param.user" arrives here as
          // "mydb.param.user", so the data source name is "mydb" and the key is "param.user". A
          // key with no dot gives the same string for both head and tail.
          if (dsname != null && !dsns.containsKey(dsname)) {
            dsns.put(dsname, new Properties());
            props.put(dsname, new Properties());
          }
          Properties h = ((Properties) dsns.get(dsname));
          Properties p = ((Properties) props.get(dsname));

          if (dskey != null) {
            // A tail with no dot makes getHead return the whole tail. So "mydb.url" goes into the
            // plain settings, and only keys shaped like "x.param.y" go into the param list.
            if (getHead(dskey).equals("param")) {
              // store in the param list
              p.put(getTail(dskey), initParams.getProperty(param));
            } else {
              h.put(dskey, initParams.getProperty(param));
            }
          }
        }
      }

      Enumeration e = dsns.keys();
      // jrun-resources.xml is backed up, loaded and exported only when at least one data source
      // was found. A server with no jdbc entries leaves the file untouched.
      if (e.hasMoreElements()) {
        String jrunXML = serverPath + "SERVER-INF/jrun-resources.xml";
        view.println(RB.getString(this, "JRun31Migration.Editing", jrunXML));
        backupDocument(jrunXML);

        view.println("");
        JRunResourcesMetaData resourcesData = new JRunResourcesMetaData();

        File jrunXMLFile = new File(jrunXML);
        resourcesData.importXML(jrunXMLFile.toURL());

        while (e.hasMoreElements()) {
          try {
            String key = (String) e.nextElement();
            String jndiName = "jdbc/" + key;
            Properties h = (Properties) dsns.get(key);
            String driver = (String) h.get("driver");
            String url = (String) h.get("url");

            Properties custom = (Properties) props.get(key);
            // user, password and pooling are taken out of the param set with remove(). Whatever is
            // left afterwards counts as unsupported and is reported as ignored below.
            String user = (String) custom.remove("user");
            String pwd = (String) custom.remove("password");
            String pooling = (String) custom.remove("pooling");

            // Any data source without a "driver" or "url" key leaves this value null, and the
            // resulting exception is caught below. Only that one data source is lost; the rest of
            // the loop goes on.
            if (driver.equalsIgnoreCase("cydarex.jrun.jdbc.JRunDriver")) {
              driver = "macromedia.jdbc.MacromediaDriver";
              view.println(RB.getString(this, "JRun31Migration.JRunDatasourceDriver"));
            }

            if (url.startsWith("jdbc:jrun")) {
              String newUrl = "jdbc:macromedia" + url.substring(9);
              view.println(RB.getString(this, "JRun31Migration.JRunDatasourceURL", url, newUrl));
              url = newUrl;
            }

            // This check runs after the URL rewrite, so it sees the final URL. Embedded PointBase
            // sources are reported and skipped, and "continue" jumps past the blank line that
            // follows the other data sources.
            if (url.startsWith("jdbc:pointbase://embedded/")) {
              view.warning(RB.getString(this, "JRun31Migration.PointbaseURL", url));
              view.println("");
              continue;
            }

            if (custom.size() > 0) {
              view.warning(RB.getString(this, "JRun31Migration.IgnoringProperties", custom));
            }

            view.println(RB.getString(this, "JRun31Migration.AddingDataSource", key, jndiName, jrunXML));

            DataSourceMetaData dataSourceMetaData = new DataSourceMetaData();
            dataSourceMetaData.setDbname(key);
            dataSourceMetaData.setJNDIName(jndiName);

            dataSourceMetaData.setDriver(driver);
            dataSourceMetaData.setURL(url);
            dataSourceMetaData.setUserName(user);
            dataSourceMetaData.setPassword(pwd);

            if (pooling != null) {
              // Pooling in the old setting means the opposite of disablePooling, so the value is
              // inverted. Any string other than "true", ignoring case, parses as false, which
              // turns pooling off.
              dataSourceMetaData.setDisablePooling(!(new Boolean(pooling)).booleanValue());
            } else {
              dataSourceMetaData.setDisablePooling(false);
            }
            // add the datasource
            resourcesData.addDataSource(dataSourceMetaData);

          } catch (Exception exception) {
            view.error(exception);
          }
          view.println("");
        }
        // save the file
        resourcesData.exportDocument();
      }
    } catch (Exception e) {
      view.error(e);
    }
    view.sectionEnd();
  }

  /**
   * Copies a document to a backup file with the ".old" extension.
   * @param fileName the name of the document to back up
   */
  private void backupDocument(String fileName) throws IOException
  {
    // Any existing ".old" file is overwritten by the backup. Each server's jrun.xml,
    // jrun-resources.xml and jrun-users.xml is backed up right before it is edited.
    String backupFileName = fileName + ".old";
    File file = new File(fileName);
    File backupFile = new File(backupFileName);
    FileUtils.copyFile(file, backupFile);
  }

  private String getHead(String key)
  {
    int index = key.indexOf(".");
    if (index == -1)
      return key;
    return key.substring(0, index);
  }

  private String getTail(String key)
  {
    int index = key.indexOf(".");
    if (index == -1)
      return key;
    if (index == (key.length() - 1))
      return "";
    return key.substring(index + 1);
  }

  /**
   * Migrate applications for the specified server.
   * @param name The server name to migrate
   * @param serverPath The new server directory
   * @param serverProps The JRun3.1 properties of the server we're migrating
   * @param oldServerPath The JRun3.1 server directory to migrate
   * @throws FileNotFoundException deploy.properties file not found
   * @throws IOException could not read deploy.properties or copy files
   */
  private void migrateServerApps(String name, String serverPath, Properties serverProps, String oldServerPath) throws FileNotFoundException, IOException
  {

    // Get the servlet.webapps property
    String webapps = serverProps.getProperty("servlet.webapps", "");
    // If "servlet.webapps" is missing, this value is empty, so no web apps are migrated and
    // the ejb jars are still handled below.
    StringTokenizer st = new StringTokenizer(webapps, ",");

    // Get the mappings
    OrderedProperties op = PropertiesUtil.getChildren(serverProps, "webapp.mapping");
    Properties mappings = new Properties();

    // Migrate the apps in the form of "(value)=(key)"
    Iterator iterator = op.entrySet().iterator();
    while (iterator.hasNext()){
      Map.Entry entry = (Map.Entry) iterator.next();
      String value = (String) entry.getValue();
      value = (value==null ? null : value.trim());
      String key = (String) entry.getKey();
      key = (key==null ? null : key.trim());
      // The mapping properties are inverted, so a webapp name is used to look up its context path.
      // When two paths point to the same app, the last one in iteration order wins.
      mappings.setProperty(value, key);
    }

    // Migrate the webapps first
    while (st.hasMoreTokens()) {
      String webapp = st.nextToken();
      if (!webapp.equals("")) {
        webapp = webapp.trim();
        String webAppDir = serverProps.getProperty(webapp + ".rootdir");      
        String webAppMapping = mappings.getProperty(webapp);
        migrateWebapp(webapp, webAppDir, webAppMapping, name, serverPath);
      }
    }
    
    // Migrate the ejb jars next
    // check to see if the deploy.properties file even exists?
    File file = new File(oldServerPath + "deploy/deploy.properties");
    if(file.exists()) {
      OrderedProperties deployProps = new OrderedProperties();
      deployProps.load(new FileInputStream(file));
      String ejbJars = deployProps.getProperty("ejipt.ejbJars");
      
      // if there are no ejbjars specified then skip them
      if(ejbJars != null) {
        // EJB jar names may be separated by commas, spaces, or both. Web app names are split on
        // commas only and then trimmed.
        st = new StringTokenizer(ejbJars, ", ");
        while (st.hasMoreTokens()) {
          String ejbJar = st.nextToken();
          if (!ejbJar.equals("")) {
            migrateEJBJar(ejbJar, name, serverPath, oldServerPath);
          }
        }
      }
    }    
    
  }
  
  /**
   * Migrate the specified webapp to the new server.
   * @param webapp the web app name
   * @param webAppDir the web app directory
   * @param webAppMapping the web app mapping
   * @param serverName The server name to migrate
   * @param serverPath The new server directory
   */
  private void migrateWebapp(String webapp, String webAppDir, String webAppMapping, String serverName, String serverPath)
  {
	view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingWebApp", serverName, webapp));
	try {
	  String newWebAppDir = serverPath + webapp;
	  copyDir(webAppDir, newWebAppDir);
	  view.println("");
	  // The sessions and jsp directories under the old WEB-INF are dropped after the copy, so they
	  // are never brought into the new server.
	  FileUtils.deleteDirectory(new File(newWebAppDir + "/WEB-INF/sessions"));
	  FileUtils.deleteDirectory(new File(newWebAppDir + "/WEB-INF/jsp"));

	  File jrunWeb = new File(newWebAppDir + "/WEB-INF/jrun-web.xml");
	  view.println(RB.getString(this, "JRun31Migration.CreatingJRunWeb", jrunWeb, webAppMapping));

	  JRunWebAppMetaData jrunMetaData = new JRunWebAppMetaData();
	  jrunMetaData.setContextRoot(webAppMapping);
	  jrunMetaData.setMetaDataSource(jrunWeb.toURL());
	  jrunMetaData.exportDocument();
	  // if the root webapp has be migrated then remove the "default-ear" if it exists
	  if(webAppMapping.equals("/")) {
		view.println(RB.getString(this, "JRun31Migration.RemovingDefaultEar"));
		// An app mapped to "/" takes over the root context. For that reason the default-ear
		// directory of the new server is deleted.
		FileUtils.deleteDirectory(new File(serverPath + "default-ear/"));
	  }
	} catch (Exception e) {
	  view.error(e);
	}
	view.sectionEnd();
  }

  /**
   * Migrate the specified ejbjar to the new server.
   * @param ejbJar the ejb jar to migrate
   * @param serverName The server name to migrate
   * @param serverPath The new server directory
   * @param oldServerPath The JRun3.1 server directory
   */
  private void migrateEJBJar(String ejbJar, String serverName, String serverPath, String oldServerPath)
  {
	view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingEJB", serverName, ejbJar));
	view.warning(RB.getString(this, "JRun31Migration.Warn30EJB"));
	view.println("");
	try {
	  // find the jar file in the deploy directory
	  File jar = new File(oldServerPath + "deploy/" +  ejbJar);
	  // copy it the appropriate deploy directory
	  File newJar = new File(serverPath + ejbJar);
	  FileUtils.copyFile(jar, newJar);
	  view.println(RB.getString(this, "JRun31Migration.CopyFile", jar, newJar));
	} catch (Exception e) {
	  view.error(e);
	}
	view.sectionEnd();
  }

  /**
   * Migrate the users, groups and roles of the JRun3.1 installation to
   * jrun-users.xml for the migrated servers.
   * @throws MetaDataException jrun-users.xml file not found or could not be
   * written.
   */
  private void migrateUsersProp() throws MetaDataException
  {
    view.sectionBegin(RB.getString(this, "JRun31Migration.Migrating",
                                   jrun31Loc + "lib/users.properties"));
    try {
      Hashtable oldUsers = jrun31.getUsers();
      Hashtable oldGroups = jrun31.getGroups();
      Hashtable oldRoles = jrun31.getRoles();
      List newUsers = new ArrayList(oldUsers.size() * 2);
      // Both lists are built once and then shared by every migrated server. Each server's
      // jrun-users.xml gets the same set of users and roles.
      List newRoles = new ArrayList(oldGroups.size() * 2);

      parseUsers(oldUsers, newUsers);
      parseGroups(oldGroups, newRoles);
      // Groups are parsed before roles, and group names inside a role are expanded to their member
      // users. A group therefore becomes a role itself and also adds its members to every role
      // that names it.
      parseRoles(oldRoles, oldGroups, newRoles);

      view.println("");
      ServersMetaData serversData = ServerManagement.getServersMetaData();
      Iterator iterator = migrated.iterator();
      while (iterator.hasNext()) {
        String serverName = (String) iterator.next();
        try {
          ServerMetaData serverData = serversData.getServer(serverName);
          updateJRunUsers(serverData, newUsers, newRoles);
        } catch (Exception e) {
          view.error(RB.getString(this, "JRun31Migration.JRunUsersError", serverName), e);
        }
        view.println("");
      }
    } catch (Exception e) {
      view.error(e);
    }

    view.warning(RB.getString(this, "JRun31Migration.NoCustomAuthMigration"));
    view.sectionEnd();
  }

  /**
   * Update the jrun-users.xml file for the specified server.
   *
   * @param serverData An object containing information about the server.
   * @param newUsers A list of users to add to the jrun-users.xml file.
   * @param newRoles A list of roles to add to the jrun-users.xml file.
   * @throws Exception jrun-users.xml file not found or could not be written.
   */
  private void updateJRunUsers(ServerMetaData serverData, List newUsers, List newRoles) throws Exception
  {
    String dir = PropertiesUtil.expandDynamicVariables(serverData.getDirectory(), null, System.getProperties());
    dir = fixDirectoryStr(dir);
    String fileName = dir + "SERVER-INF/jrun-users.xml";
    File file = new File(fileName);

    view.println(RB.getString(this, "JRun31Migration.Editing", fileName));
    backupDocument(fileName);

    JRunUsersMetaData jrunUsersData = new JRunUsersMetaData();
    jrunUsersData.importXML(file.toURL());

    Map usersMap = jrunUsersData.getUserMetaDataMap();
    Map rolesMap = jrunUsersData.getRoleMetaDataMap();

    // Make sure password encryption is turned on and encrypt all passwords
    JRunCrypterImpl crypt = new JRunCrypterImpl();
    if (jrunUsersData.isEncryption() == false) {
      jrunUsersData.setEncryption(true);
      Iterator iterator = usersMap.values().iterator();
      while (iterator.hasNext()) {
        UserMetaData data = (UserMetaData) iterator.next();
        String pwd = data.getPassword();
        data.setPassword(crypt.encrypt(pwd));
      }
    }

    // Loop through all of the new user data and add it to the jrun-users.xml
    // file.
    int userCount = 0;
    Iterator iterator = newUsers.iterator();
    while (iterator.hasNext()) {
      UserMetaData data = (UserMetaData) iterator.next();
      // A user or role that already exists in the file is left unchanged and only produces a
      // warning. Existing entries are never overwritten.
      if (usersMap.containsKey(data.getUserName())) {
        view.warning(RB.getString(this,
                                  "JRun31Migration.UserExists",
                                  data.getUserName(), file));
      } else {
        userCount++;
        jrunUsersData.addUser(new UserMetaData(data.getUserName(),
                                               crypt.encrypt(data.getPassword())));
      }
    }

    // Loop through all of the new role data and add it to the jrun-users.xml
    // file.
    int roleCount = 0;
    Iterator iterator1 = newRoles.iterator();
    while (iterator1.hasNext()) {
      RoleMetaData data = (RoleMetaData) iterator1.next();
      if (rolesMap.containsKey(data.getRoleName())) {
        view.warning(RB.getString(this,
                                  "JRun31Migration.RoleExists",
                                  data.getRoleName(), file));
      } else {
        roleCount++;
        RoleMetaData roleMetaData = new RoleMetaData();
        roleMetaData.setRoleName(data.getRoleName());
        roleMetaData.setUserNames(data.getUserNameList());
        jrunUsersData.addRole(roleMetaData);
      }
    }

    // Update the jrun-users.xml file
    jrunUsersData.setMetaDataSource(file);
    jrunUsersData.exportDocument();

    if (userCount > 0 || roleCount > 0) {
      view.println(RB.getString(this, "JRun31Migration.AddedUsersAndRoles",
                                "" + userCount, "" + roleCount, file));
    }
  }

  /**
   * Parse the JRun3.1 role information into a list of RoleMetaData objects.
   *
   * @param oldRoles The Hashtable containing the JRun3.1 roles.
   * @param oldGroups The Hashtable containing the JRun3.1 groups.
   * @param newRoles The List that will hold the parsed role information.
   */
  private void parseRoles(Hashtable oldRoles, Hashtable oldGroups, List newRoles)
  {
    Iterator iterator = oldRoles.entrySet().iterator();
    while (iterator.hasNext()){
      Map.Entry entry = (Map.Entry) iterator.next();

      RoleMetaData roleData = new RoleMetaData();

      String rolename = (String) entry.getKey();
      List usernames = removeStar(rolename, replaceGroups((List) entry.getValue(), oldGroups));
      if (usernames.size() == 0) {
        view.warning(RB.getString(this, "JRun31Migration.NoValidUserNames", rolename));
        continue;
      }

      roleData.setRoleName(rolename);
      roleData.setUserNames(usernames);

      newRoles.add(roleData);
    }
  }

  /**
   * Parse the JRun3.1 group information into a list of RoleMetaData objects.
   *
   * @param oldGroups The Hashtable containing the JRun3.1 groups.
   * @param newRoles The List that will hold the parsed role information.
   */
  private void parseGroups(Hashtable oldGroups, List newRoles)
  {
    Iterator iterator = oldGroups.entrySet().iterator();
    while (iterator.hasNext()){
      Map.Entry entry = (Map.Entry) iterator.next();

      RoleMetaData roleData = new RoleMetaData();

      String rolename = (String) entry.getKey();
      List usernames = removeStar(rolename, (List) entry.getValue());
      if (usernames.size() == 0) {
        view.warning(RB.getString(this, "JRun31Migration.NoValidUserNames", rolename));
        continue;
      }

      roleData.setRoleName(rolename);
      roleData.setUserNames(usernames);

      newRoles.add(roleData);
    }
  }

  /**
   * Parse the JRun3.1 user information into a list of UserMetaData objects.
   *
   * @param oldUsers The Hashtable containing the JRun3.1 user names and
   * passwords.
   * @param newUsers The List that will hold the parsed user information.
   */
  private void parseUsers(Hashtable oldUsers, List newUsers)
  {
    Iterator iterator = oldUsers.entrySet().iterator();
    while (iterator.hasNext()){
      Map.Entry entry = (Map.Entry) iterator.next();

      UserMetaData userData = new UserMetaData();
      userData.setUserName((String) entry.getKey());
      userData.setPassword((String) entry.getValue());

      newUsers.add(userData);
    }
  }

  /**
   * Removes items from a list in containing the wild card character *
   *
   * @param rolename The role being parsed
   * @param list The list of user names or JRun3.1 group names being parsed
   * @return A list free of any wild card values
   */
  private List removeStar(String rolename, List list)
  {
    // Entries beginning with "*" are removed from the list that was passed in, not from a copy. In
    // parseGroups that list is the group's value in oldGroups, so the stripped group is also what
    // replaceGroups later expands.
    Iterator iterator = list.iterator();
    while (iterator.hasNext()){
      String username = (String) iterator.next();
      // * -- Wildcards not currently supported.
      if (username.startsWith("*")) {
        view.warning(RB.getString(this, "JRun31Migration.WildcardDiscarded", rolename));
        iterator.remove();
      }
    }
    return list;
  }

  /**
   * Replaces the group names in a list with the users in that group
   *
   * @param list The list possibly containing references to group names
   * @param oldGroups The group information
   * @return The new list
   */
  private List replaceGroups(List list, Hashtable oldGroups)
  {
    // The list is expanded by one level only. A group that names another group is added as that
    // name and is not expanded further.
    ArrayList roles = new ArrayList(list.size()*2);

    Iterator iterator = list.iterator();
    while (iterator.hasNext()){
      String userOrGroup = (String) iterator.next();
      List group = (List) oldGroups.get(userOrGroup);
      if (group != null)
        roles.addAll(group);
      else
        roles.add(userOrGroup);
    }
    return roles;
  }

  /**
   * Migrate servers/lib directory from version 3.1.
   */
  private void migrateServersLib()
  {
    String oldLibStr = jrun31Loc + "servers/lib/";
    String newLibStr = jrunLoc + "servers/lib/";

    view.sectionBegin(RB.getString(this, "JRun31Migration.Migrating", oldLibStr));
    try {
      copyDir(oldLibStr, newLibStr);
      view.println("");
      view.println(RB.getString(this, "JRun31Migration.RemoveFromLib"));
      // These jars and the exceptions directory are removed from the copy of servers/lib.
      // File.delete simply returns false when a file is absent.
      new File(newLibStr + "jrun_drivers.jar").delete();
      new File(newLibStr + "jruntags.jar").delete();
      new File(newLibStr + "pbembedded35RE.jar").delete();
      FileUtils.deleteDirectory(new File(newLibStr + "exceptions"));
    } catch (Exception e) {
      view.error(e);
    }
    view.sectionEnd();
  }

  /**
   * Copy a single directory from one directory to the new directory
   *
   * @param dirFromStr location of directory to be copied
   * @param dirToStr location of copy destination
   * @throws FileNotFoundException a file to copy was not found
   * @throws IOException from trying to read/write files
   */
  private void copyDir(String dirFromStr, String dirToStr) throws FileNotFoundException, IOException
  {
    File dirFrom = new File(dirFromStr);
    // A source that is missing or is not a directory is skipped without any message. A copy of
    // zero files also prints nothing.
    if (dirFrom.isDirectory()) {
      File dirTo = new File(dirToStr);
      int count = FileUtils.copyDir(dirFrom, dirTo);
      if (count > 0) view.println(RB.getString(this, "JRun31Migration.CopiedDir", count + "", dirFrom, dirTo));
    }
  }

  /**
   * Return s string for a directory that ends with "/" and uses forward
   * slashes instead of back slashes.
   *
   * @param dir The directory string to fix.
   * @return The fixed directory string.
   */
  private String fixDirectoryStr(String dir)
  {
    // A path that already ends in either slash gets no extra separator, so "a/" and "a\" both end
    // up as "a/" and never as "a//".
    if (!dir.endsWith("/") && !dir.endsWith("\\"))
      dir += File.separator;
    // Backslashes are turned into forward slashes only after the separator is appended, so on
    // Windows the added File.separator also ends up as "/". Example: "C:\jrun" becomes "C:\jrun\"
    // and then "C:/jrun/". Every caller concatenates subpaths like "servers/" directly onto the
    // result, so it must always end in "/".
    dir = dir.replace('\\', '/');
    return dir;
  }

  /**
   * Used to parse arguments and run the migration.
   */
  public static void main(String[] args)
  {
    if (args.length < 1) {
      System.out.println(RB.getString(JRun31Migration.class, "JRun31Migration.SpecifyHome"));
    } else {
      StringBuffer serverHome = new StringBuffer();
      // The arguments are joined with single spaces, so a JRun 3.1 path that contains spaces can
      // be passed without quoting. Runs of spaces collapse to one.
      for (int i = 0; i < args.length; i++) {
        serverHome.append(args[i]);
        if (i != (args.length - 1)) serverHome.append(" ");
      }
      // The constructor itself runs the entire migration, so no further call is needed.
      new JRun31Migration(serverHome.toString());
    }
  }

}
