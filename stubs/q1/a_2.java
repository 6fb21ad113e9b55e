// Stands in for com.google.android.material.color.MaterialColors (Material Components, shortened q1.a_2), members as
// called.
package q1;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;


public final class a_2
{
	private a_2()
	{
	}


	/** getColor: the theme's color for the attribute, or the default if the theme doesn't set it. */
	public static int a(Context context, int colorAttributeResId, int defaultValue)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(colorAttributeResId, value, true))
		{
			return defaultValue;
		}
		if (value.resourceId != 0)
		{
			return context.getColor(value.resourceId);
		}
		return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : defaultValue;
	}


	/** layer: the overlay color, its alpha scaled by overlayAlpha, composited over the background color. */
	public static int f(int backgroundColor, int overlayColor, float overlayAlpha)
	{
		int alpha = Math.round(Color.alpha(overlayColor) * overlayAlpha);
		int fgA = alpha;
		int bgA = Color.alpha(backgroundColor);
		int a = 0xff - (0xff - bgA) * (0xff - fgA) / 0xff;
		if (a == 0)
		{
			return 0;
		}
		int r = compose(Color.red(overlayColor), fgA, Color.red(backgroundColor), bgA, a);
		int g = compose(Color.green(overlayColor), fgA, Color.green(backgroundColor), bgA, a);
		int b = compose(Color.blue(overlayColor), fgA, Color.blue(backgroundColor), bgA, a);
		return Color.argb(a, r, g, b);
	}


	private static int compose(int fgC, int fgA, int bgC, int bgA, int a)
	{
		return (0xff * fgC * fgA + bgC * bgA * (0xff - fgA)) / (a * 0xff);
	}
}
