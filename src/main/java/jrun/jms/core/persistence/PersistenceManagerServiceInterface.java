package jrun.jms.core.persistence;

import jrun.jms.core.config.DataSourceMetaData;

public interface PersistenceManagerServiceInterface
{
    public PersistentAdapter getPersistentAdapter();

    public boolean requiresDatasource();

    public DataSourceMetaData getDatasourceConfig();
}
