package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An {@link AuthToken} to store user credentials: a user name, a password and a domain.
 * 
 */
public class UserCredentialsAuthToken extends AuthToken
{

    public static final Parcelable.Creator<UserCredentialsAuthToken> CREATOR = new Parcelable.Creator<UserCredentialsAuthToken>()
    {

        @Override
        public UserCredentialsAuthToken createFromParcel(Parcel source)
        {
            UserCredentialsAuthToken token = new UserCredentialsAuthToken();
            token.readFromParcel(source);
            return token;
        }


        @Override
        public UserCredentialsAuthToken[] newArray(int size)
        {
            return new UserCredentialsAuthToken[size];
        }
    };
    private String username;
    private String password;
    private String domain;


    /**
     * Used only by CREATOR. The fields stay null until parseValues sets them.
     */
    private UserCredentialsAuthToken()
    {
    }


    /**
     * Create a new instance of {@link UserCredentialsAuthToken}.
     * 
     * @param context
     *            The {@link android.content.Context} for the protection mechanism.
     * @param username
     *            The user name of the account.
     * @param value
     *            The secret value.
     * @param domain
     *            The domain.
     */
    public UserCredentialsAuthToken(Context context, String username, String value, String domain)
    {
        // Username, password and domain go to the base class in this order, and parseValues reads
        // them back by position. Reordering either side swaps the fields.
        super(context, username, value, domain);
        this.username = username;
        this.password = value;
        this.domain = domain;
    }


    /**
     * Create a new {@link UserCredentialsAuthToken} from the given stored data.
     */
    public UserCredentialsAuthToken(String debugValues)
    {
        // The fields are not set here; they are filled only by parseValues.
        super(debugValues);
    }


    @Override
    public String getTypeName()
    {
        return "user_creds_auth_token";
    }


    @Override
    protected void parseValues(String debugValues)
    {
        // Three positional values: user name, password, domain.
        String[] params = ProtectedSecret.splitValues(debugValues, 3);
        username = params[0];
        password = params[1];
        domain = params[2];
    }


    public String getPassword()
    {
        return password;
    }


    public String getDomain()
    {
        return domain;
    }


    public String getUsername()
    {
        return username;
    }

}
