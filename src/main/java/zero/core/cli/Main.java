package zero.core.cli;

import java.util.Arrays;

import zero.core.context.GlobalContext;
import zero.data.tasks.BaseSqlTask;
import zero.data.tasks.RunSql;
import zero.data.utils.Messages;

/**
 * The program's start: args[0] names the command, the rest are its arguments.
 */
public class Main
{
	public static void main(String[] args)
	{
		System.exit(run(args));
	}

	/**
	 * @return The exit code: /config/exitCode after the task, or 1 for a missing or unknown command
	 */
	public static int run(String[] args)
	{
		for (BaseSqlTask task : new BaseSqlTask[] { new RunSql() })
		{
			if (args.length > 0 && task.getCommand().equals(args[0]))
			{
				task.runTask(Arrays.asList(args).subList(1, args.length));
				return ((Number) GlobalContext.zget("/config/exitCode", 0)).intValue();
			}
		}
		System.err.println(Messages.getString("TASK_USAGE"));
		return 1;
	}
}
