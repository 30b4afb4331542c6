package jrun.sql.pool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import jrun.sql.JRunResultSet;
import jrun.sql.SQLConstants;
import jrun.sql.SQLUtil;

import solberel.util.RB;

/**
 *  This handles the background, time-based query caching.
 */
public class SQLCache implements Runnable {


    // cached result sets, keyed by the lowercased SQL query
    private Hashtable cache = new Hashtable(1);

    // the original SQL query, keyed by the lowercased SQL query
    private Hashtable cacheArgs = new Hashtable(1);
    
    // The maximum size the cache can be
    protected int max_size;
    
    // How long to sleep between refreshes (in milliseconds)
    protected long sleeptime;

    protected Thread cachechecker;

    private JDBCPool mypool;


    public SQLCache(JDBCPool pool) {
        this (pool, SQLConstants.DEFAULT_CACHE_SIZE, SQLConstants.DEFAULT_CACHE_REFRESH);
    }

    /**
     * size caps the number of entries. Seconds are turned into milliseconds, so 30 gives 30000.
     * The refresher starts at once as a daemon and first refreshes after one full interval.
     */
    public SQLCache(JDBCPool pool, int size, int sleeptimeSecs) {
        this.mypool = pool;
        this.max_size = size;
        this.sleeptime = sleeptimeSecs*1000;

        this.cachechecker = new Thread(this);
        cachechecker.setDaemon(true);
        cachechecker.start();
    }

    /**
     *  Returns the internal cache, DO WITH CAUTION :)
     */
    synchronized public Hashtable getRawCache() {
        return cache;
    }


    /**
     *  Return my pool for whatever you need it for
     */
    public JDBCPool getPool() {
        return mypool;
    }

    public void setPool(JDBCPool pool) {
        mypool = pool;
    }

    /**
     *  Retrieve a cached result set
     */
    synchronized public ResultSet getResult(String sql) {
        // Keys are lowercased, so the lookup ignores case. A null return means either a miss or a
        // failed clone.
        sql = sql.toLowerCase();

        if (cache.containsKey(sql)) {
            try {
                if (mypool.getLogger().isDebugEnabled()) {
                    mypool.getLogger().logDebug(RB.getString(this, "SQLCache.returningCached", sql));
                }
                JRunResultSet rs = (JRunResultSet)cache.get(sql);
                return rs.cloneSet();
            }catch (Exception e){
                // An entry that cannot be cloned is dropped, so later calls treat it as a miss.
                mypool.getLogger().logError(RB.getString(this, "SQLCache.getResultFailed", sql), e);
                removeResult(sql);
                return null;
            }
        }else{
            return null;
        }
    }


    /**
     * Clears both maps so the key and its original SQL stay in step. Returns true even if the key
     * was absent.
     */
    public boolean removeResult(String sql) {
        try {
            cache.remove(sql.toLowerCase());
            cacheArgs.remove(sql.toLowerCase());
            return true;
        }catch (Exception e) {
            return false;
        }
    }


    /**
     *  Cache a result set to avoid JDBC-roundtrips per requests.  For this to
     *  work, the two commands must match exactly, ignoring case.
     */
    synchronized public boolean cacheResult(String origsql, ResultSet results) {
        // Only text starting with "select" after lowercasing is cached; leading blanks cause a
        // rejection. A full cache rejects new results and evicts nothing. The original text is
        // kept so refreshes rerun it with its original case.
        String sql = origsql.toLowerCase();
        if (!(results instanceof JRunResultSet)) {
            return false;
        }
        if (!sql.startsWith("select") || cache.size() >= max_size) {
            return false;
        }else{
            try {
                cache.put(sql, ((JRunResultSet)results).cloneSet());
                cacheArgs.put(sql, origsql);
                if (mypool.getLogger().isDebugEnabled()) {
                    mypool.getLogger().logDebug(RB.getString(this, "SQLCache.cachedResultSet", sql));
                }
                return true;
            }catch (ClassCastException ce) {
                mypool.getLogger().logError(RB.getString(this, "SQLCache.cacheFailed"), ce);
                return false;
            }
        }
    }


    /**
     *     returns the size of the cache for statistics and debugging
     */
    public int size() {
        return cache.size();
    }


    public int getMaxSize() {
        return max_size;
    }

    /**
     *   force all SQL in the cache to be reexecuted
     */
    synchronized public void forceRefresh() {
        
        // go through the cache and execute each one...
        Enumeration myEnum = cache.keys();
        // Each entry is removed before it is re-run. If the re-run stores its result through
        // cacheResult on this thread, the reentrant lock lets it in, and the freed slot keeps the
        // size check from refusing it.
        Object sqlKey;
        String origsql;
        while (myEnum.hasMoreElements()) {
            sqlKey = myEnum.nextElement();
            origsql = (String)cacheArgs.get(sqlKey);
            
            try {
                // NOTE: removeResult calls the String.toLowerCase() method--
                // this is done to make sure the SQL statements match
                // between cache and hashtable
                removeResult((String)sqlKey);
                SQLUtil.getInstance().doJDBC(mypool.getPoolname(), origsql, false);
                if (mypool.getLogger().isDebugEnabled()) {
                    mypool.getLogger().logDebug(RB.getString(this, "SQLCache.refreshedCache", mypool.getPoolname(), origsql));
                }
            }catch (SQLException sqle){
                mypool.getLogger().logError(RB.getString(this, "SQLCache.refreshFailed", mypool.getPoolname()), sqle);
                // remove the entry now that something bad happened to it
                removeResult((String)sqlKey);
            }
        }
    }


    /**
     *   Periodically refreshes the cached queries
     */
    public void run() {
        // Never exits. An interrupt is logged and the loop carries on. Thread.sleep is static and
        // pauses the calling thread, which is the checker because run executes on it.
        while (true)
        try {
           cachechecker.sleep(sleeptime);
           forceRefresh();
        }catch (InterruptedException ie) {
           mypool.getLogger().logError(RB.getString(this, "SQLCache.checkerDied"), ie);
        }
    }


}// end SQLCache
