/*
 * Copies XML resource ids from the app's R class into named fields.
 */
package app.ids.main;

import com.taltevel.auerswald.R;


/**
 * XML resources (preference screens, notification descriptions) the code reads from this package.
 */
public final class PreferenceResources
{
	/**
	 * The three upper-case fields are the notification XML resources.
	 */
	public static final int APP_ON_SD = R.xml.notification_app_on_sd;
	public static final int MASTER_SYNC_DISABLED = R.xml.notification_master_sync_disabled;
	public static final int MASTER_SYNC_ENABLED = R.xml.notification_master_sync_enabled;
	public static final int setupOptions = R.xml.setup_options;
	/**
	 * accountPreferences is the addressbook_account_preferences resource.
	 */
	public static final int accountPreferences = R.xml.addressbook_account_preferences;
	public static final int debugPreferences = R.xml.debug_preferences;
	public static final int globalSettings = R.xml.global_settings;
}
