/*
 * Holds one int color value, set once and returned unchanged.
 */
package colors;

/**
 * A color value.
 */
public final class EventWriter
{
	private final int mColor;


	public EventWriter(int color)
	{
		mColor = color;
	}


	public int getColor()
	{
		return mColor;
	}
}
