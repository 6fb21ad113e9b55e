// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment library, served only as an
// AAR; the code calls it by shortened member names). Hands on to the framework's android.app.Activity,
// whose FragmentManager hosts the fragments.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity
{
    /**
     * getSupportFragmentManager().
     */
    public FragmentManager C()
    {
        return new FragmentManager(getFragmentManager());
    }


    public FragmentManager getSupportFragmentManager()
    {
        return C();
    }


    @Override
    public void onAttachFragment(android.app.Fragment fragment)
    {
        super.onAttachFragment(fragment);
        if (fragment instanceof Fragment)
        {
            G((Fragment) fragment);
        }
    }


    /**
     * onAttachFragment(Fragment).
     */
    public void G(Fragment fragment)
    {
    }
}
