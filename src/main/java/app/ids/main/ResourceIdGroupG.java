/*
 * A single named int constant; nothing else lives in this class.
 */
package app.ids.main;

public final class ResourceIdGroupG {

    public static final int RES_ID_1 = 2131361797;
}
