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


    public r_2 replace(int containerViewId, Fragment fragment)
    {
        return p(containerViewId, fragment);
    }


    public r_2 add(int containerViewId, Fragment fragment)
    {
        mTransaction.add(containerViewId, fragment);
        return this;
    }


    public r_2 setCustomAnimations(int enter, int exit, int popEnter, int popExit)
    {
        // The framework transaction loads these ids only as animator resources, whereas androidx's
        // transaction also accepts view-animation resources.
        mTransaction.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }


    public r_2 addToBackStack(String name)
    {
        mTransaction.addToBackStack(name);
        return this;
    }


    /**
     * commit().
     */
    public int h()
    {
        return mTransaction.commit();
    }


    public int commit()
    {
        return h();
    }
}
