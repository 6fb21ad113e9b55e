/*
 * OAuth2 access token. The public constructor passes the access token, expiry, refresh token and
 * refresh URL to the base AuthToken and keeps the token and expiry in fields. parseValues restores
 * those two fields from a four-value stored string.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An OAuth2 {@link AuthToken}.
 * 
 */
public class OAuth2AuthToken extends AuthToken
{

    /**
     * The {@link Parcelable.Creator} for {@link OAuth2AuthToken}.
     */
    public final static Parcelable.Creator<OAuth2AuthToken> CREATOR = new Parcelable.Creator<OAuth2AuthToken>()
    {
        @Override
        public OAuth2AuthToken createFromParcel(Parcel parcel)
        {
            OAuth2AuthToken authtoken = new OAuth2AuthToken();
            authtoken.readFromParcel(parcel);
            return authtoken;
        }


        @Override
        public OAuth2AuthToken[] newArray(int size)
        {
            return new OAuth2AuthToken[size];
        }
    };

    private String accessToken;
    private long expiryTime;


    private OAuth2AuthToken()
    {
    }


    /**
     * expires must not be null, because assigning it to the primitive expiryTime unboxes it.
     */
    public OAuth2AuthToken(Context context, String secret, Long expires, String refreshToken, String refreshUrl)
    {
        super(context, secret, expires, refreshToken, refreshUrl);
        accessToken = secret;
        expiryTime = expires;
    }


    public OAuth2AuthToken(String storedData)
    {
        super(storedData);
    }


    @Override
    public String getTypeName()
    {
        return "oauth2_access_code";
    }


    @Override
    protected void parseValues(String debugValues)
    {
        // Values come in the constructor's order. Only the first two are kept, and a non-numeric
        // expiry throws NumberFormatException.
        String[] values = ProtectedSecret.splitValues(debugValues, 4);
        accessToken = values[0];
        expiryTime = Long.parseLong(values[1]);
        String refreshToken = values[2];
        String refreshUrl = values[3];
    }


    public String getAccessToken()
    {
        return accessToken;
    }


    /**
     * Uses the same unit as the expires value given to the constructor or read from storage.
     */
    public long getExpiryTime()
    {
        return expiryTime;
    }

}
