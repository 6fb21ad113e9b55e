package util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Small helpers for sets of strings (vCard TYPE values).
 */
public final class StringSets
{
	private StringSets()
	{
	}


	/**
	 * A new modifiable set of the given values.
	 */
	public static Set<String> setOf(String... values)
	{
		Set<String> result = new HashSet<String>(values.length * 2 + 1);
		for (String value : values)
		{
			result.add(value);
		}
		return result;
	}


	/**
	 * A new set of the given values in upper case.
	 */
	public static Set<String> normalize(Collection<String> values)
	{
		Set<String> result = new HashSet<String>();
		for (String value : values)
		{
			if (value != null)
			{
				result.add(value.toUpperCase(Locale.ENGLISH));
			}
		}
		return result;
	}


	/**
	 * The values joined with the given separator.
	 */
	public static String join(String separator, Collection<String> values)
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (String value : values)
		{
			if (!first)
			{
				result.append(separator);
			}
			result.append(value);
			first = false;
		}
		return result.toString();
	}
}
