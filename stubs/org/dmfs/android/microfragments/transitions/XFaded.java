// Stand-in for org.dmfs.android.microfragments.transitions.XFaded (dmfs microfragments library, not
// served by any registry): the given transition, with the old step fading out and the new one in.
package org.dmfs.android.microfragments.transitions;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import org.dmfs.android.microfragments.MicroFragmentHost;

public final class XFaded implements FragmentTransition
{
    private final FragmentTransition mDelegate;


    public XFaded(FragmentTransition delegate)
    {
        mDelegate = delegate;
    }


    @Override
    public void prepare(Context context, FragmentManager fragmentManager, MicroFragmentHost host)
    {
        mDelegate.prepare(context, fragmentManager, host);
    }


    @Override
    public void updateTransaction(Context context, FragmentTransaction transaction, FragmentManager fragmentManager, MicroFragmentHost host, int container)
    {
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        mDelegate.updateTransaction(context, transaction, fragmentManager, host, container);
    }
}
