// Stands in for a shortened library hex encoder (tf.f_2), members as called.
package tf;

public final class f_2
{
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();


	private f_2()
	{
	}


	/** Returns the bytes as lower-case hex digits, two per byte, with the separator between bytes. */
	public static String c(String separator, byte[] bytes)
	{
		StringBuilder result = new StringBuilder(bytes.length * (2 + separator.length()));
		for (int i = 0; i < bytes.length; ++i)
		{
			if (i > 0)
			{
				result.append(separator);
			}
			result.append(DIGITS[(bytes[i] >> 4) & 0xf]).append(DIGITS[bytes[i] & 0xf]);
		}
		return result.toString();
	}
}
