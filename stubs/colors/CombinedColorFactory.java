// Stand-in for the colour-picker library's CombinedColorFactory (package renamed to "colors"; not served
// by a registry): the first half of the colours from one factory, the second half from the other.
package colors;

public final class CombinedColorFactory implements ColorFactory
{
	private final ColorFactory mFirst;
	private final ColorFactory mSecond;


	public CombinedColorFactory(ColorFactory first, ColorFactory second)
	{
		mFirst = first;
		mSecond = second;
	}


	@Override
	public int getColor(int index, int count)
	{
		int half = (count + 1) / 2;
		return index < half ? mFirst.getColor(index, half) : mSecond.getColor(index - half, count - half);
	}
}
