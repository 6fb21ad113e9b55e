// Stand-in for org.dmfs.android.colorpicker.palettes.FactoryPalette (the colour-picker library; not served
// by a registry): a palette of count colours made by a colour factory.
package org.dmfs.android.colorpicker.palettes;

import colors.ColorFactory;

public final class FactoryPalette implements Palette
{
	private final String mId;
	private final String mName;
	private final ColorFactory mFactory;
	private final int mCount;


	public FactoryPalette(String id, String name, ColorFactory factory, int count)
	{
		mId = id;
		mName = name;
		mFactory = factory;
		mCount = count;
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
		return mCount;
	}


	@Override
	public int getColor(int index)
	{
		return mFactory.getColor(index, mCount);
	}
}
