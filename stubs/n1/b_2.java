// Stands in for com.google.android.material.R.attr (Material Components, shortened n1.b_2), members as called: the
// theme attributes, declared in the app's resources (values/libui.xml).
package n1;

import com.taltevel.auerswald.R;


public final class b_2
{
	/** elevationOverlayEnabled */
	public static final int o = R.attr.elevationOverlayEnabled;
	/** elevationOverlayColor */
	public static final int n = R.attr.elevationOverlayColor;
	/** colorSurface */
	public static final int l = R.attr.colorSurface;
}
