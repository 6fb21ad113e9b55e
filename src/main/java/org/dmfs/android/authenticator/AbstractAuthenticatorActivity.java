package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

import res.Strings;

/**
 * An {@link AccountAuthenticatorActivity} that signs an account in and stores what the sign-in gave: the secret as
 * the account's password and the auth token under the token type of the intent's data uri.
 * <p>
 * Intent extras: "accountname" (an existing account to sign in again, or the name of the new one), "username" (the
 * name of a new account when there is no "accountname"), "url" (the server url of a new account).
 */
public abstract class AbstractAuthenticatorActivity extends AccountAuthenticatorActivity
{

	/**
	 * Stores the secret and the token of the account, creating the account if it doesn't exist yet, and sets the
	 * activity's result.
	 * 
	 * @param accountName
	 *            The account name, or null to take it from the intent.
	 */
	protected void finishAuthentication(String accountName, StoredSecret secret, AuthToken token)
	{
		Intent intent = getIntent();
		Uri tokenType = intent.getData();
		if (accountName == null)
		{
			accountName = intent.getStringExtra("accountname");
		}
		if (accountName == null)
		{
			accountName = intent.getStringExtra("username");
		}
		if (accountName == null)
		{
			accountName = Uri.parse(tokenType.getSchemeSpecificPart()).getHost();
		}

		AccountManager accountManager = AccountManager.get(this);
		Account account = new Account(accountName, getString(Strings.account_type));

		Bundle userdata = new Bundle();
		String url = intent.getStringExtra("url");
		if (url != null)
		{
			userdata.putString("URL", url);
			userdata.putString("HOST", url);
		}
		userdata.putString("USER", accountName);
		userdata.putString("VERSION", "1");
		userdata.putString("authtoken_type", tokenType.toString());
		if (!accountManager.addAccountExplicitly(account, secret.toString(), userdata))
		{
			// existing account: only the secret changes
			accountManager.setPassword(account, secret.toString());
		}
		accountManager.setAuthToken(account, tokenType.toString(), token.toString());

		Intent result = new Intent();
		result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putExtra(AccountManager.KEY_AUTHTOKEN, token.toString());
		setAccountAuthenticatorResult(result.getExtras());
		setResult(RESULT_OK, result);
	}
}
