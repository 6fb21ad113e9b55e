// Stand-in for org.dmfs.android.microfragments.transitions.ForwardResetTransition (dmfs
// microfragments library, not served by any registry): goes forward to the given step and clears the
// back stack, so going back does not return to the earlier steps.
package org.dmfs.android.microfragments.transitions;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.dmfs.android.microfragments.FragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.MicroFragmentHost;

public final class ForwardResetTransition<T> implements FragmentTransition
{
    private final MicroFragment<T> mNextStep;


    public ForwardResetTransition(MicroFragment<T> nextStep)
    {
        mNextStep = nextStep;
    }


    @Override
    public void prepare(Context context, FragmentManager fragmentManager, MicroFragmentHost host)
    {
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }


    @Override
    public void updateTransaction(Context context, FragmentTransaction transaction, FragmentManager fragmentManager, MicroFragmentHost host, int container)
    {
        Fragment fragment = mNextStep.B(context, host);
        Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
        args.putParcelable(FragmentEnvironment.ARG_MICRO_FRAGMENT, mNextStep);
        fragment.setArguments(args);
        transaction.replace(container, fragment);
    }
}
