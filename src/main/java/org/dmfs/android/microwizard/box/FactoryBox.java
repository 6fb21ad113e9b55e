/*
 * Base for boxes whose value comes from a factory holder each time value() is called.
 * writeToParcel writes nothing, so a subclass's creator must supply the factory again when
 * reading.
 */
package org.dmfs.android.microwizard.box;

import android.os.Parcel;

import holder.ValueHolder;

public abstract class FactoryBox<T> implements Box<T>
{
    private ValueHolder<T> mFactory;


    protected FactoryBox(ValueHolder<T> factory)
    {
        mFactory = factory;
    }


    @Override
    public final int describeContents()
    {
        return 0;
    }


    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
    }


    @Override
    public final T value()
    {
        return mFactory.value();
    }
}
