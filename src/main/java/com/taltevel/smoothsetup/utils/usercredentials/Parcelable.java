/*
 * Holds a user name and password as Strings and writes them to a Parcel as two strings, user name
 * first. The Creator reads them back in that same order, so the credentials can cross a Bundle or
 * a process boundary.
 */
package com.taltevel.smoothsetup.utils.usercredentials;

import android.os.Parcel;

import credentials.UsernameAndPassword;

/**
 * {@link UsernameAndPassword} that can be put into a Bundle and sent to another process.
 */
public final class Parcelable implements android.os.Parcelable, UsernameAndPassword
{
    private final String userName;
    private final String password;


    public Parcelable(UsernameAndPassword credentials)
    {
        // The source's values are read once here through toString; the copy does not follow later
        // changes to the source.
        this(credentials.userName().toString(), credentials.password().toString());
    }


    private Parcelable(String userName, String password)
    {
        this.userName = userName;
        this.password = password;
    }


    @Override
    public CharSequence userName()
    {
        return userName;
    }


    @Override
    public CharSequence password()
    {
        return password;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order here must match createFromParcel; swapping it would exchange user name and
        // password on the other side.
        dest.writeString(userName);
        dest.writeString(password);
    }


    public final static Creator<Parcelable> CREATOR = new Creator<Parcelable>()
    {
        @Override
        public Parcelable createFromParcel(Parcel source)
        {
            // Java evaluates arguments left to right, so the first readString fills userName,
            // matching the write order.
            return new Parcelable(source.readString(), source.readString());
        }


        @Override
        public Parcelable[] newArray(int size)
        {
            return new Parcelable[size];
        }
    };
}
