/*
 * Three named int constants read by other code; there is no logic here.
 */
package app.ids.main;

public final class ResourceIdGroupD {

    public static final int RES_ID_1 = 2131099673;

    public static final int RES_ID_2 = 2131099856;

    public static final int RES_ID_3 = 2131099858;
}
