/*
 * Keeps process-wide settings in a tree of nested LinkedHashMaps addressed by paths such as
 * "/config/root", with zput creating the maps along a path and zget walking them. The static block
 * seeds the defaults and then copies each entry of config/zero.config through zput, so file
 * entries land in the same tree and can overwrite the defaults. Both accessors are synchronized on
 * the class, so concurrent reads and writes never see a half-built branch.
 */
package zero.core.context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The application's values, addressed by "/"-separated paths and kept as nested maps. It starts
 * with the defaults and every entry of the application's config/zero.config, a JSON object whose
 * keys are paths.
 */
public class GlobalContext
{
	private static final Map<String, Object> root = new LinkedHashMap<String, Object>();

	static
	{
		String appRoot = System.getProperty("user.dir");
		zput("/config/root", appRoot);
		// Written before the file is read, so a config entry with the same path replaces it.
		zput("/config/defaults/datasource/derby/fixpath", true);
		File config = new File(appRoot, "config/zero.config");
		if (config.isFile())
		{
			try
			{
				Map<?, ?> values = new ObjectMapper().readValue(config, Map.class);
				for (Map.Entry<?, ?> entry : values.entrySet())
				{
					zput((String) entry.getKey(), entry.getValue());
				}
			}
			catch (IOException e)
			{
				// Jackson reports malformed JSON as an IOException too, so a bad file fails class
				// initialization.
				throw new UncheckedIOException(e);
			}
		}
	}

	public static Object zget(String path)
	{
		return zget(path, null);
	}

	@SuppressWarnings("unchecked")
	public static synchronized Object zget(String path, Object defaultValue)
	{
		Object value = root;
		// Dropping the first character turns "/config/root" into ["config", "root"]; paths must
		// start with "/", and an empty path throws.
		for (String name : path.substring(1).split("/"))
		{
			if (!(value instanceof Map))
			{
				return defaultValue;
			}
			value = ((Map<String, Object>) value).get(name);
		}
		// A stored null and an absent key both yield the default.
		return value == null ? defaultValue : value;
	}

	@SuppressWarnings("unchecked")
	public static synchronized void zput(String path, Object value)
	{
		String[] names = path.substring(1).split("/");
		Map<String, Object> map = root;
		for (int i = 0; i < names.length - 1; i++)
		{
			Object child = map.get(names[i]);
			// A non-map value on the way is replaced: after zput("/a", 5), zput("/a/b", 1)
			// discards the 5.
			if (!(child instanceof Map))
			{
				child = new LinkedHashMap<String, Object>();
				map.put(names[i], child);
			}
			map = (Map<String, Object>) child;
		}
		map.put(names[names.length - 1], value);
	}
}
