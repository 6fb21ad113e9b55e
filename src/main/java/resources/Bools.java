package resources;

import com.taltevel.auerswald.R;

/**
 * The boolean resources of the account setup.
 */
public final class Bools
{
	public static final int sync_everything_long_term = R.bool.sync_everything_long_term;


	private Bools()
	{
	}
}
