package font.loader;

/**
 * Receives the outcome of a font request.
 */
interface FontRequestCallback
{
	void onResult(FontRequestWorker.TypefaceResult result);
}
