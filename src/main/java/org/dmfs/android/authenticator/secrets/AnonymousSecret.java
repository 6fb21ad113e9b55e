/*
 * StoredSecret type that carries no values, giving the base class only a type name and an empty
 * parser.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An {@link StoredSecret} having no actual values.
 *
 */
public class AnonymousSecret extends StoredSecret
{
    public final static Parcelable.Creator<AnonymousSecret> CREATOR = new Parcelable.Creator<AnonymousSecret>()
    {
        @Override
        public AnonymousSecret createFromParcel(Parcel parcel)
        {
            // An empty instance from the private constructor is filled by readFromParcel from the
            // base class.
            AnonymousSecret token = new AnonymousSecret();
            token.readFromParcel(parcel);
            return token;
        }


        @Override
        public AnonymousSecret[] newArray(int i)
        {
            return new AnonymousSecret[i];
        }
    };


    private AnonymousSecret()
    {
        super();
    }


    public AnonymousSecret(Context context)
    {
        super(context);
    }


    @Override
    public String getTypeName()
    {
        // This name identifies the secret type and differs from the token's
        // "anonymous_auth_token".
        return "anonymous_secret";
    }


    @Override
    protected void parseValues(String debugValues)
    {
        /* no data */
    }

}
