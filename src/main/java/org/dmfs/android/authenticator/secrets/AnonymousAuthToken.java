/*
 * Auth token type that carries no values of its own. It only supplies a type name and an empty
 * parser to the base AuthToken, and parcelling goes through the base class.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An {@link AuthToken} having no actual values.
 *
 */
public class AnonymousAuthToken extends AuthToken
{

    /**
     * The {@link Parcelable.Creator} for {@link AnonymousAuthToken}.
     */
    public final static Parcelable.Creator<AnonymousAuthToken> CREATOR = new Parcelable.Creator<AnonymousAuthToken>()
    {
        @Override
        public AnonymousAuthToken createFromParcel(Parcel parcel)
        {
            // The private no-argument constructor leaves the state for readFromParcel to fill.
            AnonymousAuthToken token = new AnonymousAuthToken();
            token.readFromParcel(parcel);
            return token;
        }


        @Override
        public AnonymousAuthToken[] newArray(int size)
        {
            return new AnonymousAuthToken[size];
        }
    };


    private AnonymousAuthToken()
    {
        super();
    }


    public AnonymousAuthToken(Context context)
    {
        super(context);
    }


    @Override
    public String getTypeName()
    {
        return "anonymous_auth_token";
    }


    /**
     * There is nothing to parse, since this token holds no fields of its own.
     */
    @Override
    protected void parseValues(String debugValues)
    {
        /* no data to parse */
    }

}
