package app.ids.main;

import com.taltevel.auerswald.R;


/**
 * Layout resources the code reads from this package.
 */
public final class LayoutRes
{
	public static final int APP_ON_SD_WARNING = R.layout.app_on_sd_warning;
}
