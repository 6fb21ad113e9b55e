package strings;

import com.taltevel.auerswald.R;

/**
 * String resource ids of the app.
 */
public final class AppStrings
{
	public static final int addressbook_authority = R.string.addressbooks_authority;


	private AppStrings()
	{
	}
}
