package resources;

import com.taltevel.auerswald.R;

/**
 * String resources the contact copy reads.
 */
public final class StringIds
{
	public static final int PHONE_ACCOUNT_LABEL = R.string.phone_account_label;
}
