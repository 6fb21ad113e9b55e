/*
 * Four named int constants that the compiler copies into any code reading them.
 */
package app.ids.main;

public final class DrawableIds {

    public static final int RES_ID_1 = 2130837530;

    public static final int RES_ID_2 = 2130837531;

    public static final int RES_ID_3 = 2130837532;

    public static final int RES_ID_4 = 2130837533;
}
