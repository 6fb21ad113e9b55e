/*
 * Gives the account setup int ids of its account type, sync interval and socket timeout strings;
 * the private constructor blocks instances.
 */
package resources;

import com.taltevel.auerswald.R;

/**
 * The string resources of the account setup.
 */
public final class Strings
{
	public static final int account_type = R.string.account_type;
	public static final int long_term_sync_interval = R.string.long_term_sync_interval;
	public static final int socket_timeout = R.string.socket_timeout;
	public static final int sync_interval = R.string.sync_interval;


	private Strings()
	{
	}
}
