package zero.core.utils;

import java.io.File;

import zero.core.context.GlobalContext;

public class VDirectory
{
	/**
	 * @return The file for the name, a relative name resolved against /config/root
	 */
	public static File getVFile(String name)
	{
		File file = new File(name);
		return file.isAbsolute() ? file : new File((String) GlobalContext.zget("/config/root"), name);
	}
}
