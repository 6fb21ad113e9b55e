/*
 * Names the error, generic-error and progress string resource ids of the account settings' OAuth2
 * sign-in; the private constructor keeps other classes from creating instances.
 */
package resources;

import com.taltevel.auerswald.R;

/**
 * The string resources of the account settings' sign-in.
 */
public final class StringRes
{
	public static final int accountsettings_authentication_oauth2_error = R.string.accountsettings_authentication_oauth2_error;
	public static final int accountsettings_authentication_oauth2_error_generic = R.string.accountsettings_authentication_oauth2_error_generic;
	public static final int accountsettings_authentication_oauth2_passcheck_progress = R.string.accountsettings_authentication_oauth2_passcheck_progress;


	private StringRes()
	{
	}
}
