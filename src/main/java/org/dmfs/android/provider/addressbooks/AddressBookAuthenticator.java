/*
 * Account authenticator for address book accounts that need no credentials. addAccount returns an
 * insert intent for the provider's addressbooks URI. getAuthToken looks up the address book rows
 * the query selects for the given account, requires exactly one, and asks AccountManager for a
 * token for the account named by that row's account_name and account_type columns. Credential and
 * property operations report that they are unsupported.
 */
package org.dmfs.android.provider.addressbooks;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.Locale;

import addressbook.AccountAddressBookQuery;
import addressbook.AddressbookDataProvider;
import addressbook.FilteredAddressbookIterable;
import projection.StaticColumnTitles;
import app.query.CloseableIterator;
import app.query.Row;

/**
 * Simple {@link AbstractAccountAuthenticator} for managing {@link Account}s that don't need credentials.
 * 
 */
public class AddressBookAuthenticator extends AbstractAccountAuthenticator
{

	/**
	 * Used for the package name, the provider authority, the address book query and
	 * AccountManager.
	 */
	private final Context context;


	public AddressBookAuthenticator(Context context)
	{
		super(context);
		this.context = context;
	}


	/**
	 * @see android.accounts.AbstractAccountAuthenticator#addAccount(android.accounts.AccountAuthenticatorResponse, java.lang.String, java.lang.String,
	 *      java.lang.String[], android.os.Bundle)
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures,
		Bundle options) 
	{
		// Limited to this app's package; the response travels with the intent so the component
		// that handles the insert can answer the account request.
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setPackage(context.getPackageName());
		// The authority comes from AddressbookProvider at call time, not from the account type.
		intent.setData(AddressBookUris.AddressBooksUri.addressbooksUri(AddressbookProvider.getAuthority(context)));
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}


	/**
	 * @see android.accounts.AbstractAccountAuthenticator#confirmCredentials(android.accounts.AccountAuthenticatorResponse, android.accounts.Account,
	 *      android.os.Bundle)
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
	{
		Bundle result = new Bundle();
		// There are no credentials to confirm.
		result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
		return result;
	}


	/**
	 * @see android.accounts.AbstractAccountAuthenticator#editProperties(android.accounts.AccountAuthenticatorResponse, java.lang.String)
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		// no editable properties
		Bundle result = new Bundle();
		result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
		return result;
	}


	/**
	 * @see android.accounts.AbstractAccountAuthenticator#getAuthToken(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String,
	 *      android.os.Bundle)
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		// Reads only the two account columns of the address books that the query selects for the
		// requested account.
		FilteredAddressbookIterable<AddressBookUris.AddressBooksUri> accounts = new FilteredAddressbookIterable<>(
			new AccountAddressBookQuery(account),
			new AddressbookDataProvider(context,
				new StaticColumnTitles("account_name", "account_type")));

		Bundle authTokenResponse = new Bundle();
		CloseableIterator<? extends Row<?>> iterator = accounts.iterator();
		try
		{
			// No matching address book is reported as bad arguments.
			if (!iterator.hasNext())
			{
				authTokenResponse.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
				return authTokenResponse;
			}
			try
			{
				Row<?> row = iterator.next();
				// More than one match is an error rather than an arbitrary pick.
				if (iterator.hasNext())
				{
					throw new IllegalStateException(String.format(Locale.ENGLISH, "Multiple address books share the same account %s", account.toString()));
				}
				// The requested account is replaced by the one stored in the row before the token
				// is requested.
				account = new Account(
					row.values().read("account_name", AddressBookAuthenticator::identityName).value(),
					row.values().read("account_type", AddressBookAuthenticator::identityType).value());
				authTokenResponse.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				authTokenResponse.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				// Blocks the calling thread; with notifyAuthFailure false no notification is
				// shown, and failures are mapped to error codes below.
				authTokenResponse.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(context).blockingGetAuthToken(account, authTokenType, false));
			}
			catch (OperationCanceledException e)
			{
				authTokenResponse.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
				authTokenResponse.putString(AccountManager.KEY_ERROR_MESSAGE, "Operation cancelled");
			}
			catch (IOException e)
			{
				authTokenResponse.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
				authTokenResponse.putString(AccountManager.KEY_ERROR_MESSAGE, "IOException");
			}
			catch (AuthenticatorException e)
			{
				authTokenResponse.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
				authTokenResponse.putString(AccountManager.KEY_ERROR_MESSAGE, "AuthenticatorException");
			}
			return authTokenResponse;
		}
		finally
		{
			// Runs on every path, including the early return and thrown exceptions; a close
			// failure throws IllegalStateException, which replaces any exception already in
			// flight.
			try
			{
				iterator.close();
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Can't close cursor.");
			}
		}
	}


	/**
	 * Identity conversion, so read returns the stored string unchanged.
	 */
	private static String identityName(String value)
	{
		return value;
	}


	private static String identityType(String value)
	{
		return value;
	}


	/**
	 * @see android.accounts.AbstractAccountAuthenticator#getAuthTokenLabel(java.lang.String)
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType)
	{

		// No label is provided for any token type.
		return null;
	}


	/**
	 * @see android.accounts.AbstractAccountAuthenticator#hasFeatures(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String[])
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
	{
		Bundle result = new Bundle();
		// Reports false whatever features are asked for.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}


	/**
	 * @see android.accounts.AbstractAccountAuthenticator#updateCredentials(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String,
	 *      android.os.Bundle)
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		Bundle result = new Bundle();
		// There are no credentials to update.
		result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
		return result;
	}
}
