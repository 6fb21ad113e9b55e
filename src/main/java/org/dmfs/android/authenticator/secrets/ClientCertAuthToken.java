package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@link AuthToken} to store client certificate credentials.
 */
public class ClientCertAuthToken extends AuthToken
{
    public static final Parcelable.Creator<ClientCertAuthToken> CREATOR = new Parcelable.Creator<ClientCertAuthToken>()
    {

        @Override
        public ClientCertAuthToken createFromParcel(Parcel source)
        {
            ClientCertAuthToken token = new ClientCertAuthToken();
            token.readFromParcel(source);
            return token;
        }


        @Override
        public ClientCertAuthToken[] newArray(int size)
        {
            return new ClientCertAuthToken[size];
        }
    };
    private String certificateAlias;
    private String certificatePassword;
    private String privateKeyPassword;
    private String keyStoreType;


    /**
     * Used only by CREATOR. The fields stay null until parseValues sets them.
     */
    private ClientCertAuthToken()
    {
    }


    /**
     * Create a new instance of {@link ClientCertAuthToken}.
     *
     * @param context
     *         The {@link Context} for the protection mechanism.
     * @param certificateAlias
     *         The alias of the certificate.
     * @param certificatePassword
     *         The password of your certificate
     * @param privateKeyPassword
     *         The password of your private key
     * @param keyStoreType
     *         The type of the keystore
     */
    public ClientCertAuthToken(Context context, String certificateAlias, String certificatePassword, String privateKeyPassword, String keyStoreType)
    {
        // The base class gets the four values in this order, and parseValues reads them back by
        // the same positions. Reordering either side swaps the fields.
        super(context, certificateAlias, certificatePassword, privateKeyPassword, keyStoreType);
        this.certificateAlias = certificateAlias;
        this.certificatePassword = certificatePassword;
        this.privateKeyPassword = privateKeyPassword;
        this.keyStoreType = keyStoreType;
    }


    /**
     * Create a new {@link ClientCertAuthToken} from the given stored data.
     */
    public ClientCertAuthToken(String debugValues)
    {
        // The fields are not set here; they are filled only by parseValues.
        super(debugValues);
    }


    @Override
    public String getTypeName()
    {
        return "client_cert_auth_token";
    }


    @Override
    protected void parseValues(String debugValues)
    {
        // Reads four values by position: alias, certificate password, private key password,
        // keystore type.
        String[] params = ProtectedSecret.splitValues(debugValues, 4);
        certificateAlias = params[0];
        certificatePassword = params[1];
        privateKeyPassword = params[2];
        keyStoreType = params[3];
    }


    /** The stored private key password **/
    public String getPrivateKeyPassword()
    {
        return privateKeyPassword;
    }

    /** The stored certificate password **/
    public String getCertificatePassword()
    {
        return certificatePassword;
    }

    /**
     * The stored keyStoreType (as String)
     */
    public String getKeyStoreType()
    {
        return keyStoreType;
    }

    /** The stored alias **/
    public String getCertificateAlias()
    {
        return certificateAlias;
    }

}
