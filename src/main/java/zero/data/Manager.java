package zero.data;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import zero.core.context.GlobalContext;
import zero.data.internal.globalcontext.CachedDataSourceProvider;
import zero.data.spi.DataSourceProvider;

/**
 * The handle on one database, working through JDBC on the DataSource that the configured
 * DataSourceProvider gives for the key.
 */
public class Manager
{
	private final DataSource dataSource;

	/**
	 * The connection of the running transaction
	 */
	private Connection connection = null;

	private Manager(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	/**
	 * The provider is the class named by /config/defaults/datasource/provider, by default the
	 * cached one.
	 */
	public static Manager create(String dbKey)
	{
		String providerClass = (String) GlobalContext.zget("/config/defaults/datasource/provider", CachedDataSourceProvider.class.getName());
		DataSourceProvider provider;
		try
		{
			provider = (DataSourceProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new DataRuntimeException(e);
		}
		return new Manager(provider.getDataSourceByKey(dbKey));
	}

	/**
	 * Opens a connection and checks it. When the database can't be reached, returns false if quiet,
	 * else raises DataRuntimeException.
	 */
	public boolean isValid(boolean quiet)
	{
		try (Connection c = dataSource.getConnection())
		{
			return c.isValid(0);
		}
		catch (SQLException e)
		{
			if (quiet)
			{
				return false;
			}
			throw new DataRuntimeException(e.getMessage());
		}
	}

	/**
	 * Runs the transaction on one connection: commits when it returns, rolls back and passes the
	 * failure on when it throws.
	 */
	public void inTransaction(LocalTransaction transaction) throws Exception
	{
		try (Connection c = dataSource.getConnection())
		{
			c.setAutoCommit(false);
			connection = c;
			try
			{
				transaction.execute();
				c.commit();
			}
			catch (Exception e)
			{
				c.rollback();
				throw e;
			}
			finally
			{
				connection = null;
			}
		}
	}

	/**
	 * Runs the statement on the running transaction's connection.
	 * 
	 * @return The update count
	 */
	public int update(String sql) throws SQLException
	{
		try (Statement statement = connection.createStatement())
		{
			return statement.executeUpdate(sql);
		}
	}
}
