package app.ids.main;

import com.taltevel.auerswald.R;


/**
 * Drawable resources the code reads from this package.
 */
public final class DrawableRes
{
	public static final int home_as_up_indicator = R.drawable.home_as_up_indicator;
}
