package bugnotificationres;

import com.taltevel.auerswald.R;


/**
 * Layout resources of the bug notifications.
 */
public final class LayoutRes
{
	public static final int bug_notification = R.layout.bug_notification;
}
