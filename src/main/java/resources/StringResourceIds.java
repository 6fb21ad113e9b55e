package resources;

import com.taltevel.auerswald.R;


/**
 * String resources the code reads from this package.
 */
public final class StringResourceIds
{
	public static final int device_hash_salt = R.string.device_hash_salt;
}
