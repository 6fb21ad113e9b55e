/*
 * Base for parcelable boxes whose value is computed from two box sources by a combiner each time
 * value() is called. writeToParcel writes the boxed form of the first source, then the second.
 * DoubleBoxCreator reads two ParcelableBox entries in that same order and hands their values to
 * its own combiner to make a new box. The combiner itself is not written, so the creator must be
 * given one that rebuilds the right box type.
 */
package org.dmfs.android.microwizard.box;

import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.parcel.BoxSource;
import org.dmfs.parcel.ParcelableBox;

import function.Accumulator;
import function.Converter;

public abstract class AbstractDoubleBox<U extends BoxSource<U>, V extends BoxSource<V>, T extends BoxSource<T>> implements Box<T>
{
    private final U mFirst;
    private final V mSecond;
    private final Accumulator<U, V, T> mCombiner;


    protected AbstractDoubleBox(U first, V second, Accumulator<U, V, T> combiner)
    {
        mFirst = first;
        mSecond = second;
        mCombiner = combiner;
    }


    @Override
    public final T value()
    {
        // Nothing is cached, so the combiner runs again on every call.
        return mCombiner.accumulate(mFirst, mSecond);
    }


    @Override
    public final int describeContents()
    {
        return 0;
    }


    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(mFirst.boxed(), flags);
        dest.writeParcelable(mSecond.boxed(), flags);
    }

    public final static class DoubleBoxCreator<U extends BoxSource<U>, V extends BoxSource<V>, T extends BoxSource<T>> implements Parcelable.Creator<Box<T>>
    {
        private final Accumulator<U, V, Box<T>> mCombiner;
        private final Converter<Integer, Box<T>[]> mArrayFactory;


        public DoubleBoxCreator(Accumulator<U, V, Box<T>> combiner, Converter<Integer, Box<T>[]> arrayFactory)
        {
            mCombiner = combiner;
            mArrayFactory = arrayFactory;
        }


        @Override
        public final Box<T> createFromParcel(Parcel source)
        {
            // Read order matters: the first entry is taken as U and the second as V, matching the
            // order writeToParcel writes them.
            return mCombiner.accumulate((new ParcelableBox<U>(source)).value(),
                    (new ParcelableBox<V>(source)).value());
        }


        @Override
        public final Box<T>[] newArray(int size)
        {
            return mArrayFactory.value(size);
        }
    }
}
