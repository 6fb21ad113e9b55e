package caldav.res;

import com.taltevel.auerswald.R;


/**
 * String resource ids the code reads from this package.
 */
public final class StringRes
{
	public static final int accountType = R.string.account_type;
	public static final int account_type = R.string.account_type;
	public static final int report_email = R.string.report_email;
	public static final int send_report_chooser_title = R.string.send_report_chooser_title;
	public static final int send_report_failed = R.string.send_report_failed;
	public static final int bug_notification_text = R.string.bug_notification_text;
	public static final int defaultSocketTimeout = R.string.default_socket_timeout;
	public static final int userAgent = R.string.user_agent;
	public static final int defaultEnablePush = R.string.push_enabled_default;
}
