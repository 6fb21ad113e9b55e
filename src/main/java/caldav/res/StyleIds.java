package caldav.res;

/**
 * A class that provides constants for style IDs.
 * 
 * The values are assigned at class initialization, so they are not compile-time constants.
 */
public final class StyleIds
{
    public static final int STYLE_A;

    public static final int STYLE_B;

    public static final int SETUP_OPTIONS = com.taltevel.auerswald.R.xml.setup_options;

    public static final int account_preferences = com.taltevel.auerswald.R.xml.account_preferences;

    /**
     * Set at run time, so these cannot be switch case labels.
     */
    static
    {
        STYLE_A = 2131951617;
        STYLE_B = 2131951623;
    }
}
