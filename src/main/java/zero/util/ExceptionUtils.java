package zero.util;

public class ExceptionUtils
{
	/**
	 * @return The innermost cause, or the throwable itself when it has none
	 */
	public static Throwable getRootCause(Throwable t)
	{
		while (t.getCause() != null && t.getCause() != t)
		{
			t = t.getCause();
		}
		return t;
	}
}
