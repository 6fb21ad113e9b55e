// Stand-in for org.dmfs.android.colorpicker.palettes.Palette (the colour-picker library; not served by a
// registry): a named set of colours.
package org.dmfs.android.colorpicker.palettes;

public interface Palette
{
	String getId();

	String getName();

	int getNumberOfColors();

	int getColor(int index);
}
