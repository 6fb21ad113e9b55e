/*
 * Two named int constants for other code to read; no behaviour.
 */
package app.ids.layout;

public final class LayoutIds {

    public static final int RES_ID_1 = 2131230958;

    public static final int RES_ID_2 = 2131230959;
}
