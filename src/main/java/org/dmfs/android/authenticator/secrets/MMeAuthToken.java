/*
 * Auth token holding consumer credentials. The public constructor hands the key, the secret, a
 * creation timestamp, the refresh token and altDsId to the base AuthToken. parseValues rebuilds
 * the credentials from stored data in either a five-value or a three-value layout, and
 * getCredentials returns whatever the constructor or parseValues set.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import auth.ConsumerCredentials;

/**
 * An MMe {@link AuthToken}.
 * 
 */
public class MMeAuthToken extends AuthToken
{

    public final static Parcelable.Creator<MMeAuthToken> CREATOR = new Parcelable.Creator<MMeAuthToken>()
    {
        @Override
        public MMeAuthToken createFromParcel(Parcel parcel)
        {
            MMeAuthToken authtoken = new MMeAuthToken();
            authtoken.readFromParcel(parcel);
            return authtoken;
        }


        @Override
        public MMeAuthToken[] newArray(int size)
        {
            return new MMeAuthToken[size];
        }
    };

    private ConsumerCredentials credentials;


    private MMeAuthToken()
    {
    }


    public MMeAuthToken(Context context, ConsumerCredentials credentials, String refreshToken, String altDsId)
    {
        // The third stored value is the current time in milliseconds, written as decimal text.
        super(context, credentials.key, credentials.secret, Long.toString(System.currentTimeMillis()), refreshToken, altDsId);
        this.credentials = credentials;
        System.currentTimeMillis();
    }


    public MMeAuthToken(String storedData)
    {
        super(storedData);
    }


    @Override
    public String getTypeName()
    {
        return "mme_authtoken";
    }


    @Override
    protected void parseValues(String debugValues)
    {
        // The five-value layout is tried first. Any IllegalArgumentException, which includes the
        // NumberFormatException from Long.parseLong, switches to the three-value layout of key,
        // secret and timestamp.
        try
        {
            String[] values = ProtectedSecret.splitValues(debugValues, 5);
            credentials = new ConsumerCredentials(values[0], values[1]);
            long expires = Long.parseLong(values[2]);
            String refreshToken = values[3];
            String altDSId = values[4];
        }
        catch (IllegalArgumentException e)
        {
            // fall back to three values: the consumer credentials and a timestamp
            String[] values = ProtectedSecret.splitValues(debugValues, 3);
            credentials = new ConsumerCredentials(values[0], values[1]);
            long expires = Long.parseLong(values[2]);
        }
    }


    /**
     * Returns null on an instance where neither the credentials constructor nor parseValues has
     * set the credentials.
     */
    public ConsumerCredentials getCredentials()
    {
        return credentials;
    }
}
