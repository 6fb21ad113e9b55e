// Stand-in for the support library's context helper (ContextCompat) under the name the code calls: hands on to
// Context.getDrawable.
package content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ResourceAccess
{
	private ResourceAccess()
	{
	}


	public static Drawable getDrawable(Context context, int id)
	{
		return context.getDrawable(id);
	}
}
