/*
 * Builds actions that broadcast a copy of a stored intent through LocalBroadcaster, adding a true
 * data extra when the boolean passed to createAction is true. The stored intent is the cage's only
 * state. writeToParcel writes it, and CREATOR reads it back, so a cage rebuilt from a parcel sends
 * the same base intent.
 */
package org.dmfs.android.microfragments.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import broadcast.LocalBroadcaster;

import ui.contract.ContextAction;

import org.dmfs.pigeonpost.Cage;

/**
 * A {@link Cage} that fills an intent with a boolean extra.
 *
 */
public final class BooleanCage implements Cage<Boolean>
{
    public final static Parcelable.Creator<BooleanCage> CREATOR = new Creator<BooleanCage>() {
        @Override
        public BooleanCage createFromParcel(Parcel source)
        {
            // Reads the single intent in the position where writeToParcel wrote it, using this
            // class's loader.
            return new BooleanCage((Intent) source.readParcelable(BooleanCage.class.getClassLoader()));
        }

        @Override
        public BooleanCage[] newArray(int size)
        {
            return new BooleanCage[size];
        }
    };

    private final Intent mIntent;


    public BooleanCage(Intent intent)
    {
        mIntent = intent;
    }


    @Override
    public ContextAction<Boolean> createAction(final Boolean data)
    {
        final Intent baseIntent = mIntent;
        return new ContextAction<Boolean>() {
            @Override
            public void attach(Context context)
            {
                LocalBroadcaster pigeonPost = LocalBroadcaster.getInstance(context);
                // Copies the base intent, so each send gets its own extras and the stored intent
                // is left unchanged.
                Intent intent = new Intent(baseIntent);
                // A false value adds no extra at all rather than putting false, so receivers see
                // false as a missing extra; a null value throws on unboxing.
                if (data)
                {
                    intent.putExtra("org.dmfs.pigeonpost.DATA", true);
                }
                pigeonPost.send(intent);
            }
        };
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(mIntent, flags);
    }
}
