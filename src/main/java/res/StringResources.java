/*
 * Gives the settings screens named int ids of string resources; the private constructor keeps
 * other classes from creating instances.
 */
package res;

import com.taltevel.auerswald.R;


/**
 * String resources of the settings screens.
 */
public final class StringResources
{
	/**
	 * Points at the same account_type resource as res.Strings.account_type and
	 * resources.Strings.account_type.
	 */
	public static final int accountType = R.string.account_type;
	public static final int accountSettingsTitle = R.string.account_settings_title;
	public static final int defaultSocketTimeout = R.string.default_socket_timeout;
	public static final int defaultProxyType = R.string.default_proxy_type;
	public static final int defaultConflictPolicy = R.string.default_conflict_policy;
	public static final int defaultGroupType = R.string.default_group_type;
	public static final int defaultBackgroundData = R.string.default_background_data;
	/**
	 * Reads the same push_enabled_default resource as SyncStrings.pushEnabledDefault, so changing
	 * that resource changes both.
	 */
	public static final int showPushOption = R.string.push_enabled_default;
	public static final int pushToastPrefix = R.string.push_toast_prefix;
	public static final int settingsLaunchFailed = R.string.settings_launch_failed;


	private StringResources()
	{
	}
}
