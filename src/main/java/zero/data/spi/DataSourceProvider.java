package zero.data.spi;

import javax.sql.DataSource;

/**
 * Gives the DataSource configured for a database key.
 */
public interface DataSourceProvider
{
	DataSource getDataSourceByKey(String dbKey);
}
