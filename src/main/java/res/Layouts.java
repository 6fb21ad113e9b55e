package res;

import com.taltevel.auerswald.R;


/**
 * Layout resources the code reads from this package.
 */
public final class Layouts
{
	public static final int multiselect_item = R.layout.multiselect_item;
	public static final int multiselect_two_line_item = R.layout.multiselect_two_line_item;
	public static final int activity_multiselect = R.layout.activity_multiselect;
}
