// Stand-in for the support library's drawable helper (DrawableCompat) under the name the code calls: the framework's
// Drawable tints itself, so wrap hands back the drawable and setTint hands on to Drawable.setTint.
package drawables;

import android.graphics.drawable.Drawable;

public final class DrawableTinting
{
	private DrawableTinting()
	{
	}


	public static Drawable wrap(Drawable drawable)
	{
		return drawable;
	}


	public static void setTint(Drawable drawable, int tint)
	{
		drawable.setTint(tint);
	}
}
