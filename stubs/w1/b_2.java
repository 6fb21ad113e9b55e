// Stands in for com.google.android.material.resources.MaterialAttributes (Material Components, shortened w1.b_2),
// members as called: resolves theme attributes through android.content.res.Resources.Theme.
package w1;

import android.content.Context;
import android.util.TypedValue;


public final class b_2
{
	private b_2()
	{
	}


	/** resolveBoolean: the theme's boolean for the attribute, or the default if the theme doesn't set it. */
	public static boolean b(Context context, int attributeResId, boolean defaultValue)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attributeResId, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN)
		{
			return value.data != 0;
		}
		return defaultValue;
	}
}
