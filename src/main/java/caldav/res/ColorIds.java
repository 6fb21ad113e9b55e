package caldav.res;

/**
 * A class that provides constants for color IDs.
 * 
 * The values are assigned at class initialization, so they are not compile-time constants.
 */
public final class ColorIds
{
    public static final int COLOR_A;

    public static final int COLOR_B;

    public static final int COLOR_C;

    /**
     * Set at run time, so these cannot serve as switch case labels or annotation values.
     */
    static
    {
        COLOR_A = 2131034114;
        COLOR_B = 2131034119;
        COLOR_C = 2131034120;
    }
}
