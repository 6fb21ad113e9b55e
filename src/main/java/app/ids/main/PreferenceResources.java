package app.ids.main;

import com.taltevel.auerswald.R;


/**
 * XML resources (preference screens, notification descriptions) the code reads from this package.
 */
public final class PreferenceResources
{
	public static final int APP_ON_SD = R.xml.notification_app_on_sd;
	public static final int MASTER_SYNC_DISABLED = R.xml.notification_master_sync_disabled;
	public static final int MASTER_SYNC_ENABLED = R.xml.notification_master_sync_enabled;
}
