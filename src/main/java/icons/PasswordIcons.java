package icons;

import com.taltevel.auerswald.R;


/**
 * Drawable resource ids of the password field's show/hide toggle.
 */
public final class PasswordIcons
{
	public static final int ic_hide = R.drawable.ic_hide;
	public static final int ic_show = R.drawable.ic_show;
}
