/*
 * Holds the settings for one JDBC connection pool: driver, URL, credentials, statement and
 * transaction options, isolation level and the parameters of the background SQL cache. The
 * starting connection count and timeout are kept here and copied into the inherited pool object
 * count and timeout, either by init() or by their setters, while their getters read the inherited
 * values back. On export, a password changed since the last export is first replaced by its
 * encrypted form, using the class named in encryptionClass, and the inherited export then runs.
 * The isolation level is stored as a name and converted to and from the java.sql.Connection
 * constants only when asked for as an int.
 */
package jrun.sql.pool;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.security.JRunCrypter;
import jrun.sql.SQLConstants;

import solberel.kernel.JRun;
import solberel.pool.PoolMetaData;
import solberel.util.RB;
import solberel.xml.MetaDataException;

public class JDBCPoolMetaData extends PoolMetaData {

    private String    driver;

    private String    url;

    private List           connectionArgumentMetaData = new ArrayList();

    private String    username;

    private String    password;

    /**
     * Read together with encryptionClass in exportDocument; when true, a newly set password is
     * encrypted before it is exported.
     */
    private boolean   encrypted       = false;

    private String    encryptionClass = null;


    private boolean   nativeResults = false;

    private String    validationQuery;

    private String    initialPoolSql;

    private String    initialConnectionSql;
    private boolean   removeOnExceptions = true;

    private boolean   poolStatements = true;

    /**
     * These defaults (1 connection, 1200 timeout) take effect only once init() or the matching
     * setter copies them into the superclass.
     */
    private int       initialConnections = 1;
    private int       connectionTimeout = 1200;
    private int       poolRetry = SQLConstants.POOL_RETRY;
    private String    transactionDomain = SQLConstants.DEFAULT_TX_DOMAIN;
    private int       transactionTimeout = 20;
    /**
     * Starts as the name "READ_COMMITTED", which getIntIsolationLevel maps back to the JDBC
     * constant.
     */
    private String    isolationLevel = convertIsoToString(Connection.TRANSACTION_READ_COMMITTED);

    private boolean   cacheEnabled = false;
    private int       cacheSize = SQLConstants.DEFAULT_CACHE_SIZE;
    private int       cacheRefreshInterval = SQLConstants.DEFAULT_CACHE_REFRESH;

    private String    jndiName;
    private String    description;
    
    /**
     * Set by setPassword and cleared after a successful export; being transient, Java
     * serialization skips it.
     */
    private transient boolean passwordModified   = false;

    /**
     * Copies the local starting values into the superclass, which the getters for these two
     * settings read from.
     */
    public void init() {
        super.setInitialObjects(initialConnections);
        super.setObjectTimeout(connectionTimeout);
    }
    
    public void exportDocument() throws MetaDataException {
        // The field holds the encrypted value after encryption, so without the modified check each
        // export would encrypt the stored value again.
        if (passwordModified && isEncrypted()) {
            encryptPassword();
        }
        super.exportDocument();
        // Reached only if the superclass export does not throw, so after a failed export the flag
        // stays set and the next export retries encryption.
        passwordModified = false;
    }

    public String getDriver() {
        return driver;
    }
    public void setDriver(String driver) {
        this.driver = driver;
    }
    
    public String getURL() {
        return url;
    }
    public void setURL(String url) {
        this.url = url;
    }

    public void addConnectionArgument(ConnectionArgumentMetaData connectionArgumentMetaData) {
        connectionArgumentMetaData.setParent(this);
    }
    
    public Iterator getConnectionArguments() {
        return connectionArgumentMetaData.iterator();
    }
    
    public void setPoolRetry (int i) {
        this.poolRetry = i;
    }
    public int getPoolRetry () {
        return this.poolRetry;
    }
    
    public String getUserName() {
        // Turns null into "" on first read, so this getter never returns null and the field itself
        // is changed.
        if (username == null) {
            username = "";
        }
        return username;
    }
    public void setUserName(String username) {
        this.username = username;
    }
    
    public String getPassword() {
        // Same null-to-empty rule as the user name; encryptPassword reads the password through
        // this getter.
        if (password == null) {
            password = "";
        }
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
        // Marks the new value for encryption on the next export when encryption is on.
        passwordModified = true;
    }
    
    public boolean isEncrypted() {
        return encrypted;
    }
    public void setEncrypted(boolean encryption) {
        this.encrypted = encryption;
    }
    
    
    public String getEncryptionClass() {
        return encryptionClass;
    }
    public void setEncryptionClass(String encryptionClass) {
        this.encryptionClass = encryptionClass;
    }
    
    public String getDbname() {
        // The database name is the inherited pool name under another accessor.
        return getName();
    }
    public void setDbname(String n) {
        setName(n);
    }
    
    public String getJNDIName() {
        return jndiName;
    }
    public void setJNDIName(String jndiName) {
        this.jndiName = jndiName;
    }
  
    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }


    public boolean isNativeResults(){
        return nativeResults;
    }
    public void setNativeResults(boolean b){
        this.nativeResults = b;
    }
    
    public String getValidationQuery() {
        return validationQuery;
    }
    public void setValidationQuery(String sql) {
        this.validationQuery = sql;
    }
    
    /**
     * @return SQL to be executed once per pool initialization
     */
    public String getInitialPoolSql() {
        return initialPoolSql;
    }

    /**
     * @param sql SQL to be executed once per pool initialization
     */
    public void setInitialPoolSql(String sql) {
        this.initialPoolSql = sql;
    } 
    
    /**
     * @return SQL to be executed once per connection creation
     */
    public String getInitialConnectionSql () {
        return this.initialConnectionSql;
    }
    
    /**
     * @param sql SQL to be executed once per connection creation
     */    
    public void setInitialConnectionSql (String sql) {
        this.initialConnectionSql = sql;
    }
    
    public boolean isRemoveOnExceptions () {
        return this.removeOnExceptions;
    }
    
    public void setRemoveOnExceptions(boolean b) {
        this.removeOnExceptions = b;
    }

    public int getInitialConnections() {
        // Returns the superclass value, so any change made there through setInitialObjects is
        // visible here.
        return getInitialObjects();
    }
    public void setInitialConnections(int i) {
        // Both copies are updated so a later init() writes the same value back rather than the old
        // default.
        this.initialConnections = i;
        setInitialObjects(i);
    }
    
    public int getConnectionTimeout() {
        return getObjectTimeout();
    }
    public void setConnectionTimeout(int i) {
        this.connectionTimeout = i;
        setObjectTimeout(i);
    }

    public boolean getPoolStatements() {
        return this.poolStatements;
    }

    public void setPoolStatements(boolean b) {
        this.poolStatements = b;
    }

    public String getTransactionDomain() {
        return this.transactionDomain;
    }
    public void setTransactionDomain(String dn) {
        this.transactionDomain = dn;
    }

    public int getTransactionTimeout() {
        return this.transactionTimeout;
    }
    public void setTransactionTimeout(int n) {
        this.transactionTimeout = n;
    }

    public int getIntIsolationLevel() throws solberel.util.MetaDataException {
        // Throws when the stored name is not one of the five known levels; a null name gives
        // READ_COMMITTED.
        return convertIsoToInt(this.isolationLevel);
    }
    public void setIntIsolationLevel(int n) {
        // An int outside the five Connection constants stores null, which getIntIsolationLevel
        // then reads as READ_COMMITTED.
        this.isolationLevel = convertIsoToString(n);
    }

    public String getIsolationLevel() {
        return this.isolationLevel;
    }
    public void setIsolationLevel(String s) {
        // Stored as given; the name is checked only when getIntIsolationLevel converts it.
        this.isolationLevel = s;
    }

    private int convertIsoToInt(String s) throws solberel.util.MetaDataException {
        int n = Connection.TRANSACTION_READ_COMMITTED; //default
        if (s != null) {
            // Case and outer spaces are ignored, so " serializable " matches SERIALIZABLE.
            s = s.toUpperCase().trim();
            if (s.equals("NONE")) {
                n = Connection.TRANSACTION_NONE;
            } else if (s.equals("READ_COMMITTED")) {
                n = Connection.TRANSACTION_READ_COMMITTED;
            } else if (s.equals("READ_UNCOMMITTED")) {
                n = Connection.TRANSACTION_READ_UNCOMMITTED;
            } else if (s.equals("REPEATABLE_READ")) {
                n = Connection.TRANSACTION_REPEATABLE_READ;
            } else if (s.equals("SERIALIZABLE")) {
                n = Connection.TRANSACTION_SERIALIZABLE;
            } else {
                // The message carries the rejected name and the default name READ_COMMITTED.
                String message = RB.getString(JDBCPoolMetaData.class,"JDBCPoolMetaData.badiso", s, this.convertIsoToString(n));
                throw new solberel.util.MetaDataException (message);
            }
        }
        return n;
    }
    private String convertIsoToString(int n) {
        // Stays null for any int that no case matches.
        String result = null;
        switch (n) {
            case Connection.TRANSACTION_NONE                 :
                result = "NONE";
                break;
            case Connection.TRANSACTION_READ_COMMITTED       :
                result = "READ_COMMITTED";
                break;
            case Connection.TRANSACTION_REPEATABLE_READ      :
                result = "REPEATABLE_READ";
                break;
            case Connection.TRANSACTION_READ_UNCOMMITTED     :
                result = "READ_UNCOMMITTED";
                break;
            case Connection.TRANSACTION_SERIALIZABLE :
                result = "SERIALIZABLE";
                break;
        }
        return result;
    }

    /**
     * @return whether the backgrounded SQL cache is enabled
     */
    public boolean isCacheEnabled () {
        return this.cacheEnabled;
    }
    /**
     * Set whether backgrounded sql caching is enabled
     * @param b cacheEnabled
     */
    public void setCacheEnabled (boolean b) {
        this.cacheEnabled = b;
    }

    /**
     * Get the number of queries to cache
     * @return the cache size
     */
    public int getCacheSize() {
        return this.cacheSize;
    }
    /**
     * Set the number of SQL queries to cache
     * @param i the cache size
     */
    public void setCacheSize(int i) {
        this.cacheSize = i;
    }
    
    /**
     * @return the number of seconds between refreshes
     */
    public int getCacheRefreshInterval() {
        return this.cacheRefreshInterval;
    }
    /**
     * Set the number of seconds between backgrounded cache refreshes
     * @param seconds the number of seconds
     */
    public void setCacheRefreshInterval(int seconds) {
        this.cacheRefreshInterval = seconds;
    }

    /**
     * Loads the class named by encryptionClass reflectively and needs it to have a no-argument
     * constructor and to be a JRunCrypter; any failure, including a null class name, is logged and
     * leaves the password unencrypted.
     */
    private void encryptPassword() {
        String rawPassword = getPassword();
        // An empty password is left as is, so "" is never passed to the encrypter.
        if (rawPassword != null && rawPassword.length() > 0) {
            try {
                Class clazz = Class.forName(getEncryptionClass());
                JRunCrypter encrypter = (JRunCrypter)clazz.newInstance();
                String encPassword = encrypter.encrypt(getPassword());
                // Overwrites the password field directly rather than through setPassword, so
                // passwordModified is not set again.
                password = encPassword;
            }catch(Exception e){
                JRun.getLogger().logError(e);
            }
        }
    }
}// end JDBCPoolMetaData
