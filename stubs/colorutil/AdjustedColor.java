// Stand-in for the colour library's AdjustedColor (package renamed to "colorutil"; not served by a
// registry): a colour darkened where it is too bright to carry white text, e.g. in a toolbar.
package colorutil;

import android.graphics.Color;

public final class AdjustedColor
{
	private final int mColor;


	public AdjustedColor(int color)
	{
		mColor = color;
	}


	public int value()
	{
		float[] hsv = new float[3];
		Color.colorToHSV(mColor, hsv);
		// perceived brightness of the colour, 0..255
		double brightness = Math.sqrt(0.299 * Color.red(mColor) * Color.red(mColor) + 0.587 * Color.green(mColor) * Color.green(mColor) + 0.114
			* Color.blue(mColor) * Color.blue(mColor));
		if (brightness > 180)
		{
			hsv[2] *= 180 / brightness;
		}
		return Color.HSVToColor(Color.alpha(mColor), hsv);
	}
}
