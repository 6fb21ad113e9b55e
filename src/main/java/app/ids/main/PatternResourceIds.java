/*
 * Copies array resource ids from the app's R class into named fields.
 */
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
	public static final int NEXT_STEPS = R.array.next_steps;
	/**
	 * patterns and three_line_description are the server_url_patterns and server_url_replacements
	 * arrays.
	 */
	public static final int patterns = R.array.server_url_patterns;
	public static final int three_line_description = R.array.server_url_replacements;
}
