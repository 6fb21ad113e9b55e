package auth;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.io.IOException;

import httpauth.ClientCertAuth;
import httpauth.HttpClientAuthenticator;

import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;

/**
 * Authenticates with the client certificate the user granted under the token's alias.
 */
public class ClientCertLoader extends SyncAuthenticator<ClientCertAuthToken>
{
	public ClientCertLoader(Context context, Account account, Uri uri) throws AuthenticatorException, IOException, AuthTokenException
	{
		super(context, account, uri);
	}


	public ClientCertLoader(ClientCertAuthToken token, Uri uri)
	{
		super(token, uri);
	}


	@Override
	public HttpClientAuthenticator httpAuthenticator(Context context)
	{
		// the secret holds user name, password, key alias and realm in this order; the third value is the key alias
		String alias = token.getPrivateKeyPassword();
		try
		{
			return new ClientCertAuth(token, alias, KeyChain.getPrivateKey(context, alias), KeyChain.getCertificateChain(context, alias));
		}
		catch (KeyChainException | InterruptedException e)
		{
			throw new IllegalStateException("can't load client certificate " + alias, e);
		}
	}
}
