package ui.shadow;

import android.graphics.drawable.Drawable;

/**
 * Host that receives shadow padding and a background drawable.
 */
public interface ShadowHost
{
	/**
	 * Padding in the order left, top, right, bottom.
	 */
	void setShadowPadding(int left, int top, int right, int bottom);

	boolean isEnabled();

	void setBackgroundDrawable(Drawable drawable);
}
