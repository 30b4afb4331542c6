/*
 * Reads a server installation's configuration from property files found under the install path
 * given to the constructor. The server list and the global and per-server settings are read fresh
 * from disk on every call. Users, groups and roles come from lib/users.properties. They are read
 * once, on the first call to any of their getters, and then kept in three shared tables. Group and
 * role values are comma-separated lists, which are split into lists of names.
 */
package solberel.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import solberel.util.OrderedProperties;
import solberel.util.PropertiesUtil;

public class JRun31 
{   
    /**
     * The path is joined directly to names such as "lib/jvms.properties", so it must end with a
     * path separator.
     */
    private String serverLoc;
    private MigrationView view;
    /**
     * This is set before the load runs, so a load that throws is not retried. Later getters then
     * return the tables as far as they were filled.
     */
    private boolean loadedUsers = false;
    Hashtable users = new Hashtable();
    Hashtable groups = new Hashtable();
    Hashtable roles = new Hashtable();
    public JRun31(String serverLoc, MigrationView view)
    {
        this.serverLoc = serverLoc;
        this.view = view;
    }
    
    /**
     * The install counts as valid exactly when lib/jvms.properties can be opened and loaded. Any
     * exception means false.
     */
    public boolean isValid()
    {
        boolean valid = true;
        try{
            getServers();
        }catch(Exception e){
            valid = false;
        }
        return valid;
    }
    
    public Hashtable getUsers()
        throws IOException
    {
        if(!loadedUsers)
            loadUsers();
        
        return users;
    }
    
    public Hashtable getGroups()
        throws IOException
    {
       if(!loadedUsers)
            loadUsers();
        
        return groups;        
    }
    
    public Hashtable getRoles()
        throws IOException
    {
     if(!loadedUsers)
            loadUsers();
        
        return roles;           
    }
    
    public java.util.Properties getServers()
        throws IOException,FileNotFoundException
    {
        OrderedProperties props = new OrderedProperties();
        InputStream is = new FileInputStream(serverLoc + "lib/jvms.properties");
        props.load(is);    
        is.close();
        return props;
    }
    
    public OrderedProperties getGlobalProperties()
        throws FileNotFoundException,IOException
    {
        OrderedProperties props = new OrderedProperties();        
        // "default" is seeded before loading, so the key exists even when global.properties lacks
        // it. A value in the file replaces it.
        props.setProperty("default", ""); 
        InputStream is = new FileInputStream(serverLoc + "lib/global.properties");
        props.load(is);  
        is.close();
        return props;
    }
    
    public OrderedProperties getServerProperties(String serverDir) 
        throws FileNotFoundException, IOException 
    {
        // local.properties is loaded on top of the global set, so a key present in both takes the
        // local value.
        OrderedProperties props = getGlobalProperties();
        InputStream is = new FileInputStream(serverDir + "local.properties");
        props.load(is);  
        is.close();
        return props;
    }
    
    protected void loadUsers()
        throws IOException
    {
        loadedUsers = true;
        OrderedProperties props = readProperties();
        // Locks only the users table while all three tables are filled.
        synchronized(users){
            OrderedProperties p = PropertiesUtil.getChildren(props, "user");
            String username, password;
            Enumeration myEnum = p.keys();
            while(myEnum.hasMoreElements())
            {
               username = (String)myEnum.nextElement();
               password = p.getProperty(username);
               users.put(username, password);             
            }
            p = PropertiesUtil.getChildren(props, "group");
            String groupname, grouplist;
            myEnum = p.keys();
            while(myEnum.hasMoreElements())
            {
               groupname = (String)myEnum.nextElement();
               grouplist = p.getProperty(groupname);
               // A group's value becomes a list, for example "a, b" becomes ["a", "b"].
               groups.put(groupname,getList(grouplist));                
            }
            p = PropertiesUtil.getChildren(props, "role");
            String rolename, rolelist;
            myEnum = p.keys();
            while(myEnum.hasMoreElements())
            {
               rolename = (String)myEnum.nextElement();
               rolelist = p.getProperty(rolename);
               roles.put(rolename,getList(rolelist));                              
            }            
        }
    }
    
    protected OrderedProperties readProperties()
        throws IOException
    {
        OrderedProperties props = new OrderedProperties();
        FileInputStream in = null;
        String userProps = serverLoc + "lib/users.properties";
        try {
            File propertyFile = new File(userProps);
            in = new FileInputStream(propertyFile);
            props.load(in);
        }
        finally {
            if(in != null) {
                try { in.close(); }
                catch(IOException ex) {}
            }
        }
        
        return props;
    }
    
    /**
     * Tokens are trimmed, and empty runs between commas are skipped. A blank token such as " "
     * still adds "". For example, "a, ,b" gives ["a", "", "b"], and "a, *, b" gives ["*"].
     */
    protected List getList(String listStr)
    {
        List list = new ArrayList();
        StringTokenizer st = new StringTokenizer(listStr, ",");
        String e;
        while(st.hasMoreElements()){
            e = ((String)st.nextElement()).trim(); 
            // a "*" entry replaces the whole list
            if(e.equals("*"))
            {
                list.clear();
                list.add(e);
                // Stops here, so any names after "*" are ignored.
                break;
            }
            list.add(e);            
        }
        return list;
    }    
    
}
