package caldav.res;

/**
 * A class that provides constants for drawable IDs.
 * 
 * The values are assigned at class initialization, so they are not compile-time constants.
 */
public final class DrawableIds
{
    public static final int DRAWABLE_A;

    public static final int DRAWABLE_B;

    /**
     * Set at run time, so these cannot be switch case labels.
     */
    static
    {
        DRAWABLE_A = 2131230891;
        DRAWABLE_B = 2131230892;
    }

}
