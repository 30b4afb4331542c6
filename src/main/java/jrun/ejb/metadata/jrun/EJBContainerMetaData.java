/*
 * Holds container-wide defaults for a deployment: the default store types for entity and stateful
 * beans, a file store directory, the class name of the CMP 2.0 store manager, and a file cache
 * size. Each value starts at a built-in default, and the setters replace it without any
 * validation.
 */
package jrun.ejb.metadata.jrun;

import solberel.persistence.Constants;
import solberel.xml.XMLMetaData;

public class EJBContainerMetaData extends XMLMetaData implements Constants {

  ////////////////////////////////////////////////////////////////////////////
  //
  // Private Fields
  //
  ////////////////////////////////////////////////////////////////////////////

  private String entityDefaultStoreType = "jdbc";

  private String statefulDefaultStoreType = "file";

  private String fileStoreDirectory = "temp";

  /**
   * A fully qualified class name kept as a plain string; nothing here loads or checks it.
   */
  private String cmp20StoreManager = "solberel.persistence.CMP20JDBCStoreManager";

  ///////////////////////////////////////////////////////////////////////////
  //
  // Transient Fields
  //
  ///////////////////////////////////////////////////////////////////////////

  private transient int fileCacheSize = 100;

  ///////////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  ///////////////////////////////////////////////////////////////////////////

  public EJBContainerMetaData() {
    addAcronym("EJB");
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  public int getFileCacheSize() {
    // fileCacheSize is transient. If an instance goes through Java serialization, this value comes
    // back as 0 instead of 100, while the string defaults survive.
    return fileCacheSize;
  }

  public void setFileCacheSize(int fileCacheSize) {
    this.fileCacheSize = fileCacheSize;
  }

  public String getEntityDefaultStoreType() {
    return entityDefaultStoreType;
  }

  public void setEntityDefaultStoreType(String entityDefaultStoreType) {
    this.entityDefaultStoreType = entityDefaultStoreType;
  }

  public String getStatefulDefaultStoreType() {
    return statefulDefaultStoreType;
  }

  public void setStatefulDefaultStoreType(String statefulDefaultStoreType) {
    this.statefulDefaultStoreType = statefulDefaultStoreType;
  }

  public String getFileStoreDirectory() {
    return fileStoreDirectory;
  }

  public void setFileStoreDirectory(String fileStoreDirectory) {
    this.fileStoreDirectory = fileStoreDirectory;
  }

  public String getCmp20StoreManager() {
    return cmp20StoreManager;
  }

  public void setCmp20StoreManager(String cmp20StoreManager) {
    this.cmp20StoreManager = cmp20StoreManager;
  }
}
