package org.dmfs.pigeonpost.localbroadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import broadcast.LocalBroadcaster;

import ui.contract.ContextAction;

import org.dmfs.pigeonpost.Cage;

/**
 * A {@link Cage} that sends {@link Serializable} data in a local broadcast via the given template intent.
 */

public final class SerializableCage<T extends Serializable> implements Cage<T>
{

    /**
     * Rebuilds the cage from the parcel. Only the template Intent is parcelled, so this must read
     * exactly what writeToParcel writes; data is never parcelled and is bound later in
     * createAction.
     */
    public final static Parcelable.Creator<SerializableCage> CREATOR = new Parcelable.Creator<SerializableCage>()
    {
        @Override
        public SerializableCage createFromParcel(Parcel source)
        {
            return new SerializableCage(source.<Intent> readParcelable(SerializableCage.class.getClassLoader()));
        }


        @Override
        public SerializableCage[] newArray(int size)
        {
            return new SerializableCage[size];
        }
    };
    private final Intent intent;


    /**
     * Creates a new {@link Cage} for data, specified via {@link #createAction(Serializable)}.
     *
     * @param intent
     *         a template {@link Intent} for the local broadcast.
     */
    public SerializableCage(Intent intent)
    {
        this.intent = intent;
    }


    @Override
    public ContextAction<T> createAction(final T data)
    {
        final Intent template = intent;

        // Each call returns an independent action bound to this data. Nothing is sent until attach
        // is called.
        return new ContextAction<T>()
        {
            @Override
            public void attach(Context context)
            {
                LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(context);
                // Copy the template so the extra lands on a fresh Intent. The shared template
                // stays unchanged, and each attach sends one message.
                Intent intent = new Intent(template);
                // Receivers read the payload under this key. The Serializable overload of putExtra
                // is chosen at compile time from T's bound.
                intent.putExtra("org.dmfs.pigeonpost.DATA", data);
                broadcaster.send(intent);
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
        // Mirrors createFromParcel. This single Parcelable is the whole parcel content.
        dest.writeParcelable(intent, flags);
    }

}
