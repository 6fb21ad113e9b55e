package app.ids.main;

import com.taltevel.auerswald.R;


/**
 * Colour resources the code reads from this package.
 */
public final class ColorRes
{
	public static final int toolbar_background = R.color.toolbar_background;
	public static final int status_bar = R.color.status_bar;
}
