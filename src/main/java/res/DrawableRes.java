package res;

import com.taltevel.auerswald.R;

/**
 * Drawable resources the code reads from this package.
 */
public final class DrawableRes
{
	public static final int notification_icon = R.drawable.notification_icon;
	public static final int account_icon = R.drawable.account_icon;
}
