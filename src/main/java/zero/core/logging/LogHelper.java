package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper
{
	/**
	 * The message is a key of the logger's resource bundle or, where it is none, plain text.
	 */
	public static void log(Logger logger, Level level, String className, String methodName, String message, Object... params)
	{
		logger.logp(level, className, methodName, message, params);
	}
}
