package resources;

import com.taltevel.auerswald.R;


/**
 * Icon resources of the settings screens.
 */
public final class IconResources
{
	public static final int accountIcon = R.drawable.account_icon;


	private IconResources()
	{
	}
}
