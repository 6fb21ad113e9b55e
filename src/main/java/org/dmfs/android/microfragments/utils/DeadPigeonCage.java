/*
 * Provides a cage whose actions do nothing, shared as one static instance. It writes nothing to a
 * parcel, and CREATOR returns that same shared instance, so reading a parcel never creates a new
 * object.
 */
package org.dmfs.android.microfragments.utils;

import android.os.Parcel;
import android.os.Parcelable;

import listeners.NoOpContextHandler;

import ui.contract.ContextAction;

import org.dmfs.pigeonpost.Cage;

public final class DeadPigeonCage<T> implements Cage<T>
{
    private final static DeadPigeonCage<?> EMPTY = new DeadPigeonCage<>();

    public final static Parcelable.Creator<DeadPigeonCage<?>> CREATOR = new Creator<DeadPigeonCage<?>>() {
        @Override
        public DeadPigeonCage<?> createFromParcel(Parcel source)
        {
            return EMPTY;
        }

        @Override
        public DeadPigeonCage<?>[] newArray(int size)
        {
            return new DeadPigeonCage[size];
        }
    };


    /**
     * The unchecked cast is harmless because the instance holds no value of type T, and
     * createAction ignores its data.
     */
    @SuppressWarnings("unchecked")
    public static <T> DeadPigeonCage<T> empty()
    {
        return (DeadPigeonCage<T>) EMPTY;
    }


    @Override
    public ContextAction<T> createAction(T data)
    {
        return new NoOpContextHandler<>();
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // nothing to write
    }
}
