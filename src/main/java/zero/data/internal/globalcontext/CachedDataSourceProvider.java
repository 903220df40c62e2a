/*
 * Resolves a database key to a DataSource and keeps each one it builds, so later calls with the
 * same key return the same instance. The key is appended to /config/db/ to form a GlobalContext
 * path. On a cache miss, the map stored at that path is handed to the inherited getDatasource.
 */
package zero.data.internal.globalcontext;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.data.utils.Messages;

public class CachedDataSourceProvider extends BaseDataSourceProvider
{
	private static String CLASS_NAME = CachedDataSourceProvider.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.data.messages");

	/**
	 * This map is static, so it is shared by every instance. It is keyed by the full config path,
	 * not the bare key, and is guarded by its own monitor.
	 */
	private static final HashMap<String, DataSource> dsCache = new HashMap<String, DataSource>(1);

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

		// A null key is logged at SEVERE before it is thrown, so the failure shows up even if the
		// caller swallows it.
		if (dbKey == null)
		{
			DataRuntimeException e = new DataRuntimeException(Messages.getString("DBKEY_NULL"));
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, e.getMessage());
			throw e;
		}

		// For example, dbKey "orders" gives the path "/config/db/orders".
		String globalContextConfigPath = CONFIG_ROOT + dbKey;
		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "DATASOURCE_CONFIG_PATH", new Object[] { globalContextConfigPath });
		}

		DataSource dataSource = null;

		// The lookup, the build and the put all happen under one lock, so two threads asking for
		// the same key cannot build two DataSources. The cost is that a slow build blocks requests
		// for every other key.
		synchronized (dsCache)
		{
			dataSource = dsCache.get(globalContextConfigPath);
			if (null != dataSource)
			{
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "CACHED_DATASOURCE");
				}
			}
			else
			{
				Map<String, ?> config = (Map<String, ?>) GlobalContext.zget(globalContextConfigPath, null);
				if (null != config)
				{
					dataSource = getDatasource(config);
					// The result is cached only after getDatasource returns. If the build throws,
					// nothing is stored and the next call tries again.
					dsCache.put(globalContextConfigPath, dataSource);
				}
				else
				{
					// A path with no config throws and leaves the cache unchanged.
					throw new DataRuntimeException(Messages.format("MANAGER_CONFIG_ERROR", globalContextConfigPath));
				}
			}
		}

		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASS_NAME, METHOD_NAME, dataSource);
		}
		return dataSource;
	}
}
