/*
 * Copies five string ids from the app's R class into fields here.
 */
package app.ids.main;

import com.taltevel.auerswald.R;


/**
 * String resources the code reads from this package.
 */
public final class StringRes
{
	public static final int last_sync = R.string.last_sync;
	/**
	 * Disabled, enable and enabled are three separate strings.
	 */
	public static final int master_sync_disabled = R.string.master_sync_disabled;
	public static final int enable_master_sync = R.string.enable_master_sync;
	public static final int master_sync_enabled = R.string.master_sync_enabled;
	public static final int missing_permissions = R.string.missing_permissions;
}
