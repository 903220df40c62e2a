package zero.data.tasks;

import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.data.Manager;

/**
 * A command that works on one database.
 */
public abstract class BaseSqlTask
{
	protected String dbKey = null;
	protected Manager data = null;

	public abstract void runTask(List<String> args);

	public abstract String getCommand();

	/**
	 * @return The key of the only database configured under /config/db, or null when there are
	 *         none or several
	 */
	public String findDbKey()
	{
		Map<?, ?> databases = (Map<?, ?>) GlobalContext.zget("/config/db");
		if (databases == null || databases.size() != 1)
		{
			return null;
		}
		return (String) databases.keySet().iterator().next();
	}
}
