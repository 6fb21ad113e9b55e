package res;

import com.taltevel.auerswald.R;

/**
 * Plurals resources the code reads from this package.
 */
public final class PluralsRes
{
	public static final int contact_count = R.plurals.contact_count;
}
