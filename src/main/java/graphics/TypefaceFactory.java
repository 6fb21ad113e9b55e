package graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.provider.FontsContract;

import font.loader.FontContract;


/**
 * Makes typefaces from the fonts a font provider returned.
 */
public final class TypefaceFactory
{
	private TypefaceFactory()
	{
	}


	/**
	 * Builds the typeface of the given fonts in the given weight, or returns null.
	 */
	public static Typeface create(Context context, CancellationSignal cancellationSignal, FontContract.FontInfo[] fonts, int weight)
	{
		FontsContract.FontInfo[] infos = new FontsContract.FontInfo[fonts.length];
		for (int i = 0; i < fonts.length; ++i)
		{
			infos[i] = fonts[i].toFramework();
		}
		Typeface typeface = FontsContract.buildTypeface(context, cancellationSignal, infos);
		if (typeface == null)
		{
			return null;
		}
		return Typeface.create(typeface, weight, false);
	}
}
