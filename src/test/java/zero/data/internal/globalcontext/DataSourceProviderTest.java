/*
 * Tests both DataSource providers against embedded Derby databases in a temporary folder. Before
 * each test /config/root points at that folder, so relative database names are expected to resolve
 * inside it. The tests expect getDatasource to build a DataSource from a config map: "class" names
 * the class, the other entries set its properties, an "<xor>" password is decoded, and a relative
 * databaseName becomes absolute.
 */
package zero.data.internal.globalcontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.context.GlobalContext;

public class DataSourceProviderTest
{
	/**
	 * One folder serves the whole class, so each test uses its own database name to avoid sharing
	 * data.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * "create" makes Derby create the database on the first connection.
	 */
	private static Map<String, Object> derby(String databaseName)
	{
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("class", "org.apache.derby.jdbc.EmbeddedDataSource");
		config.put("databaseName", databaseName);
		config.put("createDatabase", "create");
		return config;
	}

	private static void assertConnects(DataSource dataSource) throws Exception
	{
		try (Connection connection = dataSource.getConnection())
		{
			// A timeout of 0 means the check waits without limit.
			assertTrue(connection.isValid(0));
		}
	}

	@Before
	public void setUp()
	{
		// GlobalContext is static and outlives each test, so the root is set again every time.
		GlobalContext.zput("/config/root", folder.getRoot().getPath());
	}

	@Test
	public void buildsDataSourceFromMap() throws Exception
	{
		Map<String, Object> config = derby("db/built");
		config.put("password", "<xor>LDo8LTor");
		// The relative "db/built" is expected to come back as an absolute path under the folder,
		// and the encoded password decoded.
		EmbeddedDataSource dataSource = (EmbeddedDataSource) new NonCachedDataSourceProvider().getDatasource(config);
		assertEquals("secret", dataSource.getPassword());
		assertEquals(new File(folder.getRoot(), "db/built").getAbsolutePath(), dataSource.getDatabaseName());
		assertConnects(dataSource);
	}

	@Test
	public void keepsAbsolutePathAndPlainPassword()
	{
		String path = new File(folder.getRoot(), "absolute").getAbsolutePath();
		Map<String, Object> config = derby(path);
		// A password without the "<xor>" prefix must pass unchanged.
		config.put("password", "plain");
		EmbeddedDataSource dataSource = (EmbeddedDataSource) new NonCachedDataSourceProvider().getDatasource(config);
		assertEquals(path, dataSource.getDatabaseName());
		assertEquals("plain", dataSource.getPassword());
	}

	@Test
	public void cachedProviderReusesDataSource() throws Exception
	{
		// getDataSourceByKey looks the key up under /config/db.
		GlobalContext.zput("/config/db/cached", derby("db/cached"));
		DataSource dataSource = new CachedDataSourceProvider().getDataSourceByKey("cached");
		// Two separate provider instances return the same object, so the cache outlives any one
		// instance.
		assertSame(dataSource, new CachedDataSourceProvider().getDataSourceByKey("cached"));
		assertConnects(dataSource);
	}

	@Test
	public void nonCachedProviderBuildsAfresh() throws Exception
	{
		GlobalContext.zput("/config/db/fresh", derby("db/fresh"));
		DataSource dataSource = new NonCachedDataSourceProvider().getDataSourceByKey("fresh");
		assertNotSame(dataSource, new NonCachedDataSourceProvider().getDataSourceByKey("fresh"));
		assertConnects(dataSource);
	}

	@Test
	public void rejectsBadKeysAndConfigurations()
	{
		for (BaseDataSourceProvider provider : new BaseDataSourceProvider[] { new CachedDataSourceProvider(), new NonCachedDataSourceProvider() })
		{
			// A null key and a key with no configuration must both raise DataRuntimeException.
			assertThrows(DataRuntimeException.class, () -> provider.getDataSourceByKey(null));
			assertThrows(DataRuntimeException.class, () -> provider.getDataSourceByKey("unconfigured"));
		}
		BaseDataSourceProvider provider = new NonCachedDataSourceProvider();
		Map<String, Object> config = derby("db/bad");
		// A non-string password must be rejected.
		config.put("password", 42);
		assertThrows(DataRuntimeException.class, () -> provider.getDatasource(config));
		// The same map is changed step by step: first with no class, then with a class that is not
		// a DataSource.
		config.remove("class");
		assertThrows(DataRuntimeException.class, () -> provider.getDatasource(config));
		config.put("class", "java.lang.String");
		assertThrows(DataRuntimeException.class, () -> provider.getDatasource(config));
	}
}
