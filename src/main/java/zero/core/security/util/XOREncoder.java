package zero.core.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The stored-password encoding: "<xor>" followed by the Base64 of the UTF-8 bytes, each XORed
 * with '_'.
 */
public class XOREncoder
{
	private static final String PREFIX = "<xor>";

	/**
	 * @return The decoded password, or the value unchanged when it lacks the prefix
	 */
	public static String decode(String value)
	{
		if (!value.startsWith(PREFIX))
		{
			return value;
		}
		byte[] bytes = Base64.getDecoder().decode(value.substring(PREFIX.length()));
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] ^= '_';
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
