package app.ids.main;

import com.taltevel.auerswald.R;


/**
 * View id resources the code reads from this package.
 */
public final class IdRes
{
	public static final int message = R.id.message;
	public static final int title = R.id.title;
	public static final int send_button = R.id.send_button;
	public static final int disable_signature = R.id.disable_signature;
	public static final int MESSAGE = R.id.message;
	public static final int DONT_SHOW_AGAIN = R.id.dont_show_again;
}
