/*
 * Describes one container-managed relationship field: the relationship role name, the metadata of
 * the bean on the other side, and whether the field holds a collection.
 */
package solberel.persistence;

public class CMRPersistentFieldMetaData extends PersistentFieldMetaData
{
  private String relationshipName;
  private CMP20JDBCStoreManagerMetaData relatedObjectMetaData;
  /**
   * When true, the store manager gives the field an empty collection if it is null, and clears
   * that collection before a load.
   */
  private boolean isMany;
  
  public CMRPersistentFieldMetaData()
  {
  }
  
  public CMRPersistentFieldMetaData(String name)
  {
    super(name);
  }
  
  public boolean isMany()
  {
    return isMany;
  }
  
  public void setMany(boolean many)
  {
    isMany = many;
  }
  
  public String getRelationshipName()
  {
    return relationshipName;
  }
  
  public void setRelationshipName(String relationshipName)
  {
    this.relationshipName = relationshipName;
  }
  
  public CMP20JDBCStoreManagerMetaData getRelatedObjectMetaData()
  {
    return relatedObjectMetaData;
  }
  
  public void setRelatedObjectMetaData(CMP20JDBCStoreManagerMetaData relatedObjectMetaData)
  {
    this.relatedObjectMetaData = relatedObjectMetaData;
  }
}
