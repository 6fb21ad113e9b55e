package config;

import com.taltevel.auerswald.R;

/**
 * The configuration resources of the sync.
 */
public final class ConfigRes
{
	public static final int forceReadOnly = R.string.force_read_only;


	private ConfigRes()
	{
	}
}
