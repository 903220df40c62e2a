/*
 * Builds a JDBC DataSource from a configuration map, for subclasses that decide how a database key
 * is turned into such a map. getDatasource loads the class named under "class" by reflection and
 * creates it with its no-argument constructor. It then copies every map entry onto the new object
 * as a bean property through BeanUtils.setValue. The password entry is decoded, and an embedded
 * Derby databaseName can be anchored to the application root. Subclasses implement
 * getDataSourceByKey and call getDatasource once they have found the map.
 */
package zero.data.internal.globalcontext;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;
import zero.data.spi.DataSourceProvider;
import zero.data.utils.BeanUtils;
import zero.data.utils.Messages;

public abstract class BaseDataSourceProvider implements DataSourceProvider
{
	private static String CLASS_NAME = BaseDataSourceProvider.class.getCanonicalName();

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
	public abstract DataSource getDataSourceByKey(String dbKey);


	/**
	 * The config map must hold a "class" entry naming a DataSource implementation that has a
	 * public no-argument constructor.
	 */
	public DataSource getDatasource(Map<String, ?> config)
	{
		String METHOD_NAME = "getDatasource";
		logger.entering(CLASS_NAME, METHOD_NAME);

		String dataSourceClass = (String) config.get("class");
		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "MANAGER_CONFIG", new Object[] { dataSourceClass });
		}

		DataSource dataSource = null;
		try
		{
			// A failure to load the class, to create it, or to cast it to DataSource is caught and
			// rethrown wrapped in DataRuntimeException.
			dataSource = (DataSource) Class.forName(dataSourceClass).newInstance();
		}
		catch (Exception e)
		{
			throw new DataRuntimeException(e);
		}

		for (Map.Entry<String, ?> entry : config.entrySet())
		{
			String key = entry.getKey();
			Object value = entry.getValue();

			// The password must be a String, and the value given to the bean is the one returned
			// by XOREncoder.decode, not the stored text; the log shows only "****".
			if ("password".equals(key))
			{
				if (!String.class.isAssignableFrom(value.getClass()))
				{
					throw new DataRuntimeException(Messages.getString("PASSWORD_STRING"));
				}
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "ENCODED_PARAMETER_SET", new Object[] { key, "****" });
				}

				value = XOREncoder.decode((String) value);
			}

			// This applies only to embedded Derby, and only when
			// /config/defaults/datasource/derby/fixpath is true. A relative name is resolved
			// against /config/root, so a root of "/apps/shop" with "db/orders" becomes
			// "/apps/shop/db/orders"; an absolute name is left as it is.
			if ("databaseName".equals(key) && "org.apache.derby.jdbc.EmbeddedDataSource".equals(dataSourceClass))
			{
				// For embedded derby, optionally adjust for derby root
				Boolean shouldFixPath = (Boolean) GlobalContext.zget("/config/defaults/datasource/derby/fixpath");
				if (shouldFixPath)
				{
					File derbyPath = new File(value.toString());
					if (!(derbyPath.isAbsolute()))
					{
						String appRoot = (String) GlobalContext.zget("/config/root");
						derbyPath = new File(appRoot + "/" + value);
						value = derbyPath.getAbsolutePath();
					}
				}
			}

			BeanUtils.setValue(dataSource, key, value);
			if (logger.isLoggable(Level.FINE))
			{
				// The password is masked here too, because value now holds the decoded text.
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "PARAMETER_SET", new Object[] { key, "password".equals(key) ? "****" : value });
			}
		}

		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASS_NAME, METHOD_NAME, dataSource);
		}
		return dataSource;
	}
}
