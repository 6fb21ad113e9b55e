package res;

import com.taltevel.auerswald.R;


/**
 * String resources the code reads from this package.
 */
public final class Strings
{
	public static final int rename = R.string.rename;
	public static final int account_type = R.string.account_type;
	public static final int edit_color = R.string.edit_color;
}
