package auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.OAuth2AuthenticatorActivity;
import org.dmfs.draterix.lib.AccountChooserActivity;

/**
 * The account authenticator of the app's account type. New accounts are set up by the setup screens; auth tokens are made by the {@link SecretStore} of
 * the account's token type from the account's stored secret, or, for an OAuth2 account whose token can't be had, by signing in again.
 */
public class AuthenticatorBinder extends AbstractAccountAuthenticator
{
	protected final Context context;


	public AuthenticatorBinder(Context context)
	{
		super(context);
		this.context = context;
	}


	/**
	 * The screen that sets up a new account.
	 */
	protected Intent setupIntent()
	{
		return new Intent(context, AccountChooserActivity.class);
	}


	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
		throws NetworkErrorException
	{
		Intent intent = setupIntent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}


	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException
	{
		String tokenType = AccountManager.get(context).getUserData(account, "authtoken_type");
		if (tokenType == null)
		{
			tokenType = authTokenType;
		}
		SecretStore store = SecretStore.forTokenType(context, tokenType);
		Bundle result = new Bundle();
		if (store == null)
		{
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "unknown token type " + authTokenType);
			return result;
		}
		try
		{
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, store.getAuthToken(context, account).toString());
		}
		catch (AuthTokenException e)
		{
			if (store instanceof OAuth2)
			{
				// the account signs in again at the OAuth2 provider of its token type
				Intent intent = new Intent(context, OAuth2AuthenticatorActivity.class).setData(Uri.parse(tokenType));
				intent.putExtra("accountname", account.name);
				intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				result = new Bundle();
				result.putParcelable(AccountManager.KEY_INTENT, intent);
				return result;
			}
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
		}
		return result;
	}


	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException
	{
		return null;
	}


	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		return null;
	}


	/**
	 * Answers with the screen that asks for the account's new credentials: the OAuth2 sign-in for OAuth2 accounts (the token type is its redirect
	 * URI); the password query that asks the account service for the server for accounts with provider data (the ones the account service
	 * knows); else the password query that checks the account's URL.
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		throws NetworkErrorException
	{
		AccountManager accountManager = AccountManager.get(context);
		String tokenType = accountManager.getUserData(account, "authtoken_type");
		Intent intent = new Intent();
		if (tokenType != null && tokenType.startsWith("oauth2:"))
		{
			intent.setClassName(context, "org.dmfs.draterix.authenticator.OAuth2PasswordCheck");
			intent.setData(Uri.parse(tokenType));
		}
		else if (accountManager.getUserData(account, "provider") != null)
		{
			intent.setClassName(context, "org.dmfs.caldav.authenticator.PasswordQueryActivity");
		}
		else
		{
			intent.setClassName(context, "org.dmfs.draterix.authenticator.PasswordQueryActivity");
		}
		intent.putExtra("account", account);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}


	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException
	{
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
