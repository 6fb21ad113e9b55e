/*
 * OAuth2 stored secret holding a refresh token, together with request and token URLs that go to
 * the base StoredSecret. Only the refresh token is kept here, set either by the public constructor
 * or by parseValues.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An OAuth2 {@link StoredSecret}.
 * 
 */

public class OAuth2Secret extends StoredSecret
{

    public final static Parcelable.Creator<OAuth2Secret> CREATOR = new Parcelable.Creator<OAuth2Secret>()
    {
        @Override
        public OAuth2Secret createFromParcel(Parcel parcel)
        {
            OAuth2Secret secret = new OAuth2Secret();
            secret.readFromParcel(parcel);
            return secret;
        }


        @Override
        public OAuth2Secret[] newArray(int size)
        {
            return new OAuth2Secret[size];
        }
    };
    private String refreshToken;


    private OAuth2Secret()
    {
        super();
    }


    public OAuth2Secret(Context context, String refreshToken, String requestUrl, String tokenUrl)
    {
        super(context, refreshToken, requestUrl, tokenUrl);
        this.refreshToken = refreshToken;
    }


    public OAuth2Secret(String debugValues)
    {
        super(debugValues);
    }


    @Override
    public String getTypeName()
    {
        return "oauth2_secret";
    }


    @Override
    protected void parseValues(String debugValues)
    {
        // The stored order is refresh token, request URL, token URL, matching the constructor
        // arguments.
        String[] values = ProtectedSecret.splitValues(debugValues, 3);
        refreshToken = values[0];
        String reqestUrl = values[1];
        String tokenUrl = values[2];
    }


    /**
     * Throws IllegalStateException instead of returning null while the refresh token has not been
     * set, such as on an instance from the private constructor before parseValues has run.
     */
    public String getRefreshToken()
    {
        if (refreshToken == null)
        {
            throw new IllegalStateException("refresh token has not been unprotected yet. Forgot to call unprotect(Context)?");
        }
        return refreshToken;
    }
}
