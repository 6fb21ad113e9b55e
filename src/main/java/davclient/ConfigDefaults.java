package davclient;

/**
 * The Depth values of a PROPFIND request.
 */
public final class ConfigDefaults
{
	public final static int zero = 0;
	public final static int one = 1;
	public final static int infinity = -1;


	private ConfigDefaults()
	{
	}
}
