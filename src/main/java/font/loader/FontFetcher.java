/*
 * Passes a request's FontRequest to FontsContract.fetchFonts and wraps the framework result, so
 * callers read its status and fonts through FontContract.FamilyResult.
 */
package font.loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;
import android.provider.FontsContract;


/**
 * Asks a font provider for the fonts of a request.
 */
final class FontFetcher
{
	private FontFetcher()
	{
	}


	static FontContract.FamilyResult fetchFonts(Context context, AttendeeWriter request, CancellationSignal cancellationSignal)
		throws PackageManager.NameNotFoundException
	{
		return new FontContract.FamilyResult(FontsContract.fetchFonts(context, cancellationSignal, request.getRequest()));
	}
}
