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


    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
        return J0(inflater, container, savedInstanceState);
    }


    /**
     * onCreateView(LayoutInflater, ViewGroup, Bundle).
     */
    public android.view.View J0(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
        return null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        z0(savedInstanceState);
    }


    /**
     * onActivityCreated(Bundle).
     */
    public void z0(Bundle savedInstanceState)
    {
    }


    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater)
    {
        I0(menu, inflater);
    }


    /**
     * onCreateOptionsMenu(Menu, MenuInflater).
     */
    public void I0(android.view.Menu menu, android.view.MenuInflater inflater)
    {
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        return T0(item);
    }


    /**
     * onOptionsItemSelected(MenuItem).
     */
    public boolean T0(android.view.MenuItem item)
    {
        return false;
    }


    @Override
    public void onStart()
    {
        super.onStart();
        c1();
    }


    /**
     * onStart().
     */
    public void c1()
    {
    }


    @Override
    public void onPause()
    {
        super.onPause();
        V0();
    }


    /**
     * onPause().
     */
    public void V0()
    {
    }


    @Override
    public void onStop()
    {
        super.onStop();
        d1();
    }


    /**
     * onStop().
     */
    public void d1()
    {
    }


    /**
     * isResumed().
     */
    public final boolean x0()
    {
        return isResumed();
    }


    /**
     * isAdded().
     */
    public final boolean n0()
    {
        return isAdded();
    }


    /**
     * getView().
     */
    public final android.view.View i0()
    {
        return getView();
    }


    /**
     * setArguments(Bundle).
     */
    public void O1(Bundle args)
    {
        setArguments(args);
    }


    /**
     * setHasOptionsMenu(boolean).
     */
    public void Q1(boolean hasMenu)
    {
        setHasOptionsMenu(hasMenu);
    }


    /**
     * startActivity(Intent).
     */
    public void a2(android.content.Intent intent)
    {
        startActivity(intent);
    }


    /**
     * getResources().
     */
    public final android.content.res.Resources Y()
    {
        return getResources();
    }


    /**
     * getParentFragmentManager(): the manager this fragment was added to.
     */
    public final FragmentManager L()
    {
        // Wraps whatever getFragmentManager() returns, null included, whereas androidx's
        // getParentFragmentManager throws IllegalStateException when the fragment is not
        // associated with a manager.
        return new FragmentManager(getFragmentManager());
    }


    /**
     * getFragmentManager(): the manager of the activity this fragment is in.
     */
    public final FragmentManager C()
    {
        return new FragmentManager(getFragmentManager());
    }


    @Override
    public androidx.loader.app.LoaderManager getLoaderManager()
    {
        return new androidx.loader.app.LoaderManager(super.getLoaderManager());
    }


    /**
     * getActivity(): the FragmentActivity this fragment is attached to.
     */
    public final FragmentActivity w()
    {
        return (FragmentActivity) getActivity();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        N0();
    }


    /**
     * onDestroy().
     */
    public void N0()
    {
    }


    /**
     * getString(int).
     */
    public final String e0(int resId)
    {
        return getString(resId);
    }


    /**
     * getString(int), as other callers name it.
     */
    public final String h0(int resId)
    {
        return getString(resId);
    }
}
