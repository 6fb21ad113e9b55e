/*
 * Base for parcelable boxes that hold one box source and convert it to their value on each value()
 * call. Only the source's boxed form goes into the parcel. SingleBoxCreator reads it back through
 * ParcelableBox and passes the value to its own converter to build a new box, so the converter
 * used when writing is not carried along.
 */
package org.dmfs.android.microwizard.box;

import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.parcel.BoxSource;
import org.dmfs.parcel.ParcelableBox;

import function.Converter;

public abstract class AbstractSingleBox<V extends BoxSource<V>, T extends BoxSource<T>> implements Box<T>
{
    private final V mValue;
    private final Converter<V, T> mConverter;


    protected AbstractSingleBox(V value, Converter<V, T> converter)
    {
        mValue = value;
        mConverter = converter;
    }


    @Override
    public final int describeContents()
    {
        return 0;
    }


    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(mValue.boxed(), flags);
    }

    public final static class SingleBoxCreator<V extends BoxSource<V>, T extends BoxSource<T>> implements Parcelable.Creator<Box<T>>
    {
        private final Converter<V, Box<T>> mConverter;
        private final Converter<Integer, Box<T>[]> mArrayFactory;


        public SingleBoxCreator(Converter<V, Box<T>> converter, Converter<Integer, Box<T>[]> arrayFactory)
        {
            mConverter = converter;
            mArrayFactory = arrayFactory;
        }


        @Override
        public final Box<T> createFromParcel(Parcel source)
        {
            // Reads the single entry written by writeToParcel and turns its value into a box.
            return mConverter.value((new ParcelableBox<V>(source)).value());
        }


        @Override
        public final Box<T>[] newArray(int size)
        {
            return mArrayFactory.value(size);
        }
    }

    @Override
    public final T value()
    {
        // Converts anew on each call, so nothing is cached.
        return mConverter.value(mValue);
    }
}
