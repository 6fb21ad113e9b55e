// Stand-in for org.dmfs.android.colorpicker.palettes.ArrayPalette (the colour-picker library; not served
// by a registry): a palette of the given colours.
package org.dmfs.android.colorpicker.palettes;

public final class ArrayPalette implements Palette
{
	private final String mId;
	private final String mName;
	private final int[] mColors;


	public ArrayPalette(String id, String name, int[] colors)
	{
		mId = id;
		mName = name;
		mColors = colors;
	}


	@Override
	public String getId()
	{
		return mId;
	}


	@Override
	public String getName()
	{
		return mName;
	}


	@Override
	public int getNumberOfColors()
	{
		return mColors.length;
	}


	@Override
	public int getColor(int index)
	{
		return mColors[index];
	}
}
