/*
 * Loads calendar data from app assets through a static AssetManager shared by all callers.
 * initAssets must run first; until it does, both lookups hit a null manager and report failure
 * instead of throwing.
 */
package time.compat;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;

import core.CalendarComponent;
import core.CalendarFactory;
import core.ContentReader;

/**
 * Helper to load and check files in the assets folder
 */
public class AssetLoader
{
    private static AssetManager assets;

    /**
     * Parses the named asset as UTF-8. Any failure to open or parse it returns null rather than
     * throwing.
     */
    public static CalendarComponent loadAsset(String name)
    {
        try
        {
            InputStream is = assets.open(name);
            return CalendarFactory.parse(new ContentReader(is, "UTF-8", 0), 16);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static boolean assetExists(String name)
    {
        try
        {
            // The stream is closed at once, because only whether it opens matters.
            assets.open(name).close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void initAssets(Context context)
    {
        assets = context.getResources().getAssets();
    }
}
