package graphics;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;


/**
 * Drawables that show a plain color.
 */
public final class ColorDrawables
{
	private ColorDrawables()
	{
	}


	public static Drawable createDrawable(int color)
	{
		return new ColorDrawable(color);
	}
}
