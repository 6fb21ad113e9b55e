// Stand-in for the colour-picker library's ColorFactory constants (package renamed to "colors"; not
// served by a registry).
package colors;

import android.graphics.Color;

public final class ColorFactories
{
	public final static ColorFactory RED = new HueColorFactory(0f);
	public final static ColorFactory ORANGE = new HueColorFactory(30f);
	public final static ColorFactory YELLOW = new HueColorFactory(60f);
	public final static ColorFactory GREEN = new HueColorFactory(120f);
	public final static ColorFactory CYAN = new HueColorFactory(180f);
	public final static ColorFactory BLUE = new HueColorFactory(240f);
	public final static ColorFactory PURPLE = new HueColorFactory(280f);
	public final static ColorFactory PINK = new HueColorFactory(320f);
	public final static ColorFactory RAINBOW = new RainbowColorFactory(1f, 1f);
	public final static ColorFactory PASTEL = new RainbowColorFactory(0.3f, 1f);
	public final static ColorFactory GREY = new ColorFactory()
	{
		@Override
		public int getColor(int index, int count)
		{
			float value = count <= 1 ? 0f : (float) index / (count - 1);
			return Color.HSVToColor(new float[] { 0f, 0f, value });
		}
	};


	private ColorFactories()
	{
	}
}
