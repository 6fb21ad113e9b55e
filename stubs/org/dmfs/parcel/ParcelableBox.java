// Stand-in for org.dmfs.parcel.ParcelableBox (dmfs parcel library, not served by any registry):
// reads the next Box from a Parcel and hands out the value it holds.
package org.dmfs.parcel;

import android.os.Parcel;

import org.dmfs.android.microwizard.box.Box;

import holder.ValueHolder;

public final class ParcelableBox<T> implements ValueHolder<T>
{
    private final Box<T> mBox;


    public ParcelableBox(Parcel parcel)
    {
        mBox = parcel.readParcelable(ParcelableBox.class.getClassLoader());
    }


    @Override
    public T value()
    {
        return mBox.value();
    }
}
