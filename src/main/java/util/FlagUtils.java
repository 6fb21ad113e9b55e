package util;

/**
 * Bit flag tests.
 */
public final class FlagUtils
{
	private FlagUtils()
	{
	}


	/**
	 * Whether all bits of <code>flag</code> are set in <code>flags</code>.
	 */
	public static boolean isSet(int flags, int flag)
	{
		return (flags & flag) == flag;
	}
}
