/*
 * Resolves a database key to a brand-new DataSource on every call, without caching. The key is
 * appended to /config/db/ to find a map in GlobalContext, which is then passed to the inherited
 * getDatasource.
 */
package zero.data.internal.globalcontext;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.data.utils.Messages;

public class NonCachedDataSourceProvider extends BaseDataSourceProvider
{
	private static String CLASS_NAME = NonCachedDataSourceProvider.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.data.messages");

	/**
	 * The base context path for all database information
	 */
	public static final String CONFIG_ROOT = "/config/db/";


	/**
	 * Returns the underlying dataSource for the specified key.
	 * 
	 * @param dbKey A database key.
	 * 
	 * @return The underlying dataSource associated with the key.
	 */
	@SuppressWarnings("unchecked")
	public DataSource getDataSourceByKey(String dbKey)
	{
		String METHOD_NAME = "getDataSourceByKey";
		logger.entering(CLASS_NAME, METHOD_NAME);

		// A null key is logged at SEVERE and then thrown, the same way as in the cached provider.
		if (dbKey == null)
		{
			DataRuntimeException e = new DataRuntimeException(Messages.getString("DBKEY_NULL"));
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, e.getMessage());
			throw e;
		}

		String globalContextConfigPath = CONFIG_ROOT + dbKey;
		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "DATASOURCE_CONFIG_PATH", new Object[] { globalContextConfigPath });
		}

		DataSource dataSource = null;

		// The config is read again on each call, so a change under /config/db/ shows up in the
		// next DataSource. Every caller gets a separate instance.
		Map<String, ?> config = (Map<String, ?>) GlobalContext.zget(globalContextConfigPath, null);
		if (null != config)
		{
			dataSource = getDatasource(config);
			if (logger.isLoggable(Level.FINER))
			{
				logger.exiting(CLASS_NAME, METHOD_NAME, dataSource);
			}
			return dataSource;
		}
		else
		{
			// A key with no map under /config/db/ ends in an exception, not a null return.
			throw new DataRuntimeException(Messages.format("MANAGER_CONFIG_ERROR", globalContextConfigPath));
		}
	}
}
