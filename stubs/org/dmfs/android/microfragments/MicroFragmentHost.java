// Stand-in for org.dmfs.android.microfragments.MicroFragmentHost (dmfs microfragments library, not
// served by any registry): what shows the steps and moves between them.
package org.dmfs.android.microfragments;

import android.content.Context;

import org.dmfs.android.microfragments.transitions.FragmentTransition;

public interface MicroFragmentHost
{
    /**
     * execute(Context, FragmentTransition): carries out the given transition.
     */
    void i0(Context context, FragmentTransition transition);
}
