// Stand-in for androidx.fragment.app.r_2, the shortened name of androidx.fragment.app.FragmentTransaction
// (AndroidX Fragment library, served only as an AAR). Hands on to the framework's
// android.app.FragmentTransaction.
package androidx.fragment.app;

import android.app.FragmentTransaction;

public class r_2
{
    private final FragmentTransaction mTransaction;


    r_2(FragmentTransaction transaction)
    {
        mTransaction = transaction;
    }


    /**
     * replace(int, Fragment).
     */
    public r_2 p(int containerViewId, Fragment fragment)
    {
        mTransaction.replace(containerViewId, fragment);
        return this;
    }


    /**
     * replace(int, Fragment, String).
     */
    public r_2 q(int containerViewId, Fragment fragment, String tag)
    {
        mTransaction.replace(containerViewId, fragment, tag);
        return this;
    }


    /**
     * commit().
     */
    public int h()
    {
        return mTransaction.commit();
    }
}
