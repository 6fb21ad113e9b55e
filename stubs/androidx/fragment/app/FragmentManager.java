// Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment library, served only as an
// AAR; the code calls it by shortened member names). Hands on to the framework's
// android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager
{
    private final android.app.FragmentManager mFragmentManager;


    FragmentManager(android.app.FragmentManager fragmentManager)
    {
        mFragmentManager = fragmentManager;
    }


    /**
     * The framework manager this one hands on to, for the other stand-ins (a dialog's show).
     */
    public android.app.FragmentManager framework()
    {
        return mFragmentManager;
    }


    /**
     * beginTransaction().
     */
    public r_2 m()
    {
        return new r_2(mFragmentManager.beginTransaction());
    }


    public r_2 beginTransaction()
    {
        return m();
    }


    /**
     * popBackStack().
     */
    public void a1()
    {
        mFragmentManager.popBackStack();
    }
}
