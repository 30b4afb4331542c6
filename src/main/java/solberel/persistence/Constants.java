/*
 * Shared names and one numeric default for the persistence classes: store kinds, statement keys,
 * file and directory names, the CMP 2.0 store manager class name, and a default cache size of 100.
 * GreylockMetaData implements this interface so that it can use them unqualified.
 */
package solberel.persistence;

/**
 * Interface <code>Constants</code>
 */
public interface Constants {
    static final public String FILE_NAME = "fileStore";

    static final public String CREATE_SQL = "create";

    static final public String CREATE_TABLE_SQL = "createTable";

    static final public String DELETE_TABLE_SQL = "deleteTable";

    static final public String REMOVE_SQL = "remove";

    static final public String LOAD_SQL = "load";

    static final public String STORE_SQL = "store";

    static final public String FIND_BY_PRIMARY_KEY_SQL = "findByPrimaryKey";

    static final public String FILE_STORE = "file";

    static final public String JDBC_STORE = "jdbc";

    static final public String CMP20_STORE_MANAGER = "solberel.persistence.CMP20JDBCStoreManager";

    static final public String TEMP_DIRECTORY = "temp";

    static final public int DEFAULT_CACHE_SIZE = 100;
}
