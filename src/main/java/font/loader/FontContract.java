package font.loader;

import android.provider.FontsContract;


/**
 * The answer of a font provider, as android.provider.FontsContract gives it.
 */
public final class FontContract
{
	private FontContract()
	{
	}


	static final class FamilyResult
	{
		private final FontsContract.FontFamilyResult result;


		FamilyResult(FontsContract.FontFamilyResult result)
		{
			this.result = result;
		}


		/** 0 OK, 1 provider not found, 2 wrong certificates, 3 unexpected data */
		int getStatusCode()
		{
			return result.getStatusCode();
		}


		FontInfo[] getFonts()
		{
			FontsContract.FontInfo[] fonts = result.getFonts();
			if (fonts == null)
			{
				return null;
			}
			FontInfo[] infos = new FontInfo[fonts.length];
			for (int i = 0; i < fonts.length; ++i)
			{
				infos[i] = new FontInfo(fonts[i]);
			}
			return infos;
		}
	}


	public static final class FontInfo
	{
		private final FontsContract.FontInfo info;


		FontInfo(FontsContract.FontInfo info)
		{
			this.info = info;
		}


		/** 0 OK, 1 font not found, 2 font unavailable, 3 malformed query, below 0 provider specific */
		int getResultCode()
		{
			return info.getResultCode();
		}


		public FontsContract.FontInfo toFramework()
		{
			return info;
		}
	}
}
