// Stand-in for org.dmfs.android.microfragments.MicroFragment (dmfs microfragments library, not served
// by any registry; the code calls it by shortened member names): one step of a flow of fragments, that
// can be written to a Parcel.
package org.dmfs.android.microfragments;

import android.content.Context;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

public interface MicroFragment<T> extends Parcelable
{
    /**
     * fragment(Context, MicroFragmentHost): the Fragment that shows this step.
     */
    Fragment B(Context context, MicroFragmentHost host);

    /**
     * title(Context): the title of this step.
     */
    String S(Context context);

    /**
     * skipOnBack(): whether going back passes over this step.
     */
    boolean W();

    /**
     * parameter(): what this step works with.
     */
    T b0();
}
