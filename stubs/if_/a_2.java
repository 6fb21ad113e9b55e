// Stand-in for if_.a_2 (the library package "if", renamed as it is a Java keyword), a shortened
// library class: the further settings of an account descriptor; m() is the empty one.
package if_;

public final class a_2
{
    private final static a_2 EMPTY = new a_2();


    private a_2()
    {
    }


    /**
     * The empty settings.
     */
    public static a_2 m()
    {
        return EMPTY;
    }
}
