// Stand-in for org.dmfs.android.microfragments.transitions.FragmentTransition (dmfs microfragments
// library, not served by any registry): a move from one step to another, carried out by the host on
// its (framework) FragmentManager.
package org.dmfs.android.microfragments.transitions;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import org.dmfs.android.microfragments.MicroFragmentHost;

public interface FragmentTransition
{
    /**
     * Called before the transaction begins.
     */
    void prepare(Context context, FragmentManager fragmentManager, MicroFragmentHost host);

    /**
     * Adds this transition's changes to the transaction; the steps show in the view with the id
     * container.
     */
    void updateTransaction(Context context, FragmentTransaction transaction, FragmentManager fragmentManager, MicroFragmentHost host, int container);
}
