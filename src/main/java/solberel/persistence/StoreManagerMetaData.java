package solberel.persistence;

/**
 * Metadata contract limited to reading and writing a data source name.
 */
public interface StoreManagerMetaData {

    public String getDataSourceName();

    public void setDataSourceName(String dataSourceName);
}
