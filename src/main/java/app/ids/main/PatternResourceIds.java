package app.ids.main;

import com.taltevel.auerswald.R;


/**
 * Array resources the code reads from this package.
 */
public final class PatternResourceIds
{
	public static final int brand_hashes = R.array.brand_hashes;
	public static final int manufacturer_hashes = R.array.manufacturer_hashes;
	public static final int model_hashes = R.array.model_hashes;
	public static final int product_hashes = R.array.product_hashes;
}
