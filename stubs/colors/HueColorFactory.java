// Stand-in for the colour-picker library's HueColorFactory (package renamed to "colors"; not served by a
// registry): shades of one hue, from light to dark.
package colors;

import android.graphics.Color;

public final class HueColorFactory implements ColorFactory
{
	private final float mHue;


	public HueColorFactory(float hue)
	{
		mHue = hue;
	}


	@Override
	public int getColor(int index, int count)
	{
		float position = count <= 1 ? 0f : (float) index / (count - 1);
		float saturation = 0.2f + 0.8f * Math.min(1f, position * 2f);
		float value = 1f - 0.6f * Math.max(0f, position * 2f - 1f);
		return Color.HSVToColor(new float[] { mHue, saturation, value });
	}
}
