/*
 * Holds int ids of string resources under field names; progress_message is bound to the
 * oauth2_progress_message resource, so the field and resource names differ.
 */
package res;

import com.taltevel.auerswald.R;


/**
 * String resources the code reads from this package.
 */
public final class Strings
{
	public static final int rename = R.string.rename;
	public static final int account_type = R.string.account_type;
	public static final int oauth2_provider_class = R.string.oauth2_provider_class;
	public static final int progress_message = R.string.oauth2_progress_message;
	public static final int oauth2_error_message = R.string.oauth2_error_message;
	public static final int oauth2_error = R.string.oauth2_error;
	public static final int edit_color = R.string.edit_color;
}
