// Stand-in for org.dmfs.android.microfragments.FragmentEnvironment (dmfs microfragments library, not
// served by any registry): the environment of a step's Fragment, read from the Fragment's arguments
// (its MicroFragment) and its activity (the host).
package org.dmfs.android.microfragments;

import androidx.fragment.app.Fragment;

public final class FragmentEnvironment<T> implements MicroFragmentEnvironment<T>
{
    /**
     * The argument that holds the MicroFragment a Fragment shows.
     */
    public final static String ARG_MICRO_FRAGMENT = "org.dmfs.android.microfragments.MICRO_FRAGMENT";

    private final Fragment mFragment;


    public FragmentEnvironment(Fragment fragment)
    {
        mFragment = fragment;
    }


    @Override
    public MicroFragment<T> D()
    {
        return mFragment.getArguments().getParcelable(ARG_MICRO_FRAGMENT);
    }


    @Override
    public MicroFragmentHost e()
    {
        return (MicroFragmentHost) mFragment.getActivity();
    }
}
