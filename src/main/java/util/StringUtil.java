package util;

import java.util.List;


/**
 * String helpers.
 */
public final class StringUtil
{
	private StringUtil()
	{
	}


	/**
	 * @return All parts one after the other.
	 */
	public static String concat(List<String> parts)
	{
		int len = 0;
		for (String part : parts)
		{
			len += part.length();
		}
		StringBuilder result = new StringBuilder(len);
		for (String part : parts)
		{
			result.append(part);
		}
		return result.toString();
	}
}
