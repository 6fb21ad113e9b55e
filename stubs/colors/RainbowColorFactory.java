// Stand-in for the colour-picker library's RainbowColorFactory (package renamed to "colors"; not served
// by a registry): hues around the colour wheel at one saturation and brightness.
package colors;

import android.graphics.Color;

public final class RainbowColorFactory implements ColorFactory
{
	private final float mSaturation;
	private final float mValue;


	public RainbowColorFactory(float saturation, float value)
	{
		mSaturation = saturation;
		mValue = value;
	}


	@Override
	public int getColor(int index, int count)
	{
		return Color.HSVToColor(new float[] { 360f * index / Math.max(1, count), mSaturation, mValue });
	}
}
