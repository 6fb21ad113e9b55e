package bugnotificationres;

import com.taltevel.auerswald.R;


/**
 * Bool resources of the bug notifications.
 */
public final class BoolRes
{
	public static final int bug_notification_enable_default = R.bool.bug_notification_enable_default;
}
