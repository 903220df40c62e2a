package zero.data.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Messages
{
	public static String __(String key)
	{
		return ResourceBundle.getBundle("zero.data.messages").getString(key);
	}

	public static String ___2(String key, Object arg)
	{
		return MessageFormat.format(__(key), arg);
	}
}
