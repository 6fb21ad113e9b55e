package caldav.res;

/**
 * A class that provides constants for layout IDs.
 * 
 * The value is assigned at class initialization, so it is not a compile-time constant.
 */
public final class LayoutIds
{
    public static final int LAYOUT_A;

    public static final int authenticator_menu = com.taltevel.auerswald.R.menu.authenticator_menu;
    public static final int OPTIONS_MENU = com.taltevel.auerswald.R.menu.authenticator_menu;
    public static final int setup_menu = com.taltevel.auerswald.R.menu.authenticator_menu;

    /**
     * Set at run time, so this cannot be a switch case label.
     */
    static
    {
        LAYOUT_A = 2131558402;
    }
}
