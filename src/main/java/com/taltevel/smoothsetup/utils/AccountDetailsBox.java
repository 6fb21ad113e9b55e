/*
 * Wraps an AccountResult so that it can travel in a Parcel. writeToParcel writes the account, the
 * extras and both strings of the result's source in that order. CREATOR reads them back in the
 * same order into an anonymous AccountResult that answers every getter from the values read.
 */
package com.taltevel.smoothsetup.utils;

import android.os.Bundle;
import android.os.Parcel;

import com.taltevel.smoothsetup.model.Account;

import org.dmfs.android.microwizard.box.Box;

/**
 * A Box of an {@link AccountResult}. In a Parcel it keeps the account (when it is Parcelable), the extras and the
 * credentials.
 */
public final class AccountDetailsBox implements Box<AccountResult>
{
    private final AccountResult result;


    public AccountDetailsBox(AccountResult result)
    {
        this.result = result;
    }


    @Override
    public AccountResult value()
    {
        return result;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // An account that is not Parcelable is written as null, so the rebuilt result's getAccount
        // returns null.
        dest.writeParcelable(result.getAccount() instanceof android.os.Parcelable ? (android.os.Parcelable) result.getAccount() : null, flags);
        dest.writeBundle(result.getExtras());
        // toString on a() and b() stores the source as two plain strings, and the rebuilt source
        // returns them as such.
        dest.writeString(result.getSource().a().toString());
        dest.writeString(result.getSource().b().toString());
    }


    public final static Creator<AccountDetailsBox> CREATOR = new Creator<AccountDetailsBox>()
    {
        @Override
        public AccountDetailsBox createFromParcel(Parcel source)
        {
            // Each read uses the class loader of this Creator's class to instantiate the parcelled
            // classes.
            final Account account = source.readParcelable(getClass().getClassLoader());
            final Bundle extras = source.readBundle(getClass().getClassLoader());
            final String userName = source.readString();
            final String password = source.readString();
            return new AccountDetailsBox(new AccountResult()
            {
                @Override
                public Account getAccount()
                {
                    return account;
                }


                @Override
                public Bundle getExtras()
                {
                    return extras;
                }


                @Override
                public ga.p_2 getSource()
                {
                    // A new source object is made on each call, and both of its methods answer
                    // from the two strings read above.
                    return new ga.p_2()
                    {
                        @Override
                        public CharSequence a()
                        {
                            return userName;
                        }


                        @Override
                        public CharSequence b()
                        {
                            return password;
                        }
                    };
                }


                @Override
                public Box<AccountResult> m()
                {
                    // Boxing the rebuilt result again writes the same values, including a null
                    // account, so it can be parcelled again.
                    return new AccountDetailsBox(this);
                }
            });
        }


        @Override
        public AccountDetailsBox[] newArray(int size)
        {
            return new AccountDetailsBox[size];
        }
    };
}
