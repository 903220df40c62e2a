/*
 * Reads texts from the zero.data.messages bundle; format puts its one argument into the key's
 * pattern.
 */
package zero.data.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Messages
{
	public static String getString(String key)
	{
		return ResourceBundle.getBundle("zero.data.messages").getString(key);
	}

	public static String format(String key, Object arg)
	{
		return MessageFormat.format(getString(key), arg);
	}
}
