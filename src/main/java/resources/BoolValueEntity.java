package resources;

import com.taltevel.auerswald.R;


/**
 * Drawable resources of the colored check box.
 */
public final class BoolValueEntity
{
	public static final int SHAPE = R.drawable.colored_shape;
	public static final int CHECKMARK = R.drawable.checkmark;
}
