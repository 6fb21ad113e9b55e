package res;

import com.taltevel.auerswald.R;


/**
 * View id resources the code reads from this package.
 */
public final class Ids
{
	public static final int back_button = R.id.back_button;
	public static final int next_button = R.id.next_button;
	public static final int list = R.id.list;
	public static final int color_indicator = R.id.color_indicator;
}
