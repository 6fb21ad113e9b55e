// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment library, served only as an AAR; the
// code calls it by shortened member names). Hands on to the framework's android.app.Fragment.
package androidx.fragment.app;

import android.os.Bundle;

public class Fragment extends android.app.Fragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        F0(savedInstanceState);
    }


    /**
     * onCreate(Bundle).
     */
    public void F0(Bundle savedInstanceState)
    {
    }


    @Override
    public void onResume()
    {
        super.onResume();
        a1();
    }


    /**
     * onResume().
     */
    public void a1()
    {
    }


    /**
     * getActivity(): the FragmentActivity this fragment is attached to.
     */
    public final FragmentActivity w()
    {
        return (FragmentActivity) getActivity();
    }
}
