package org.dmfs.android.authenticator.secrets;

import android.content.Context;

/**
 * A token that authenticates requests, kept as the account's auth token.
 */
public abstract class AuthToken extends ProtectedSecret
{
	protected AuthToken()
	{
	}


	protected AuthToken(Context context, Object... values)
	{
		super(context, values);
	}


	protected AuthToken(String storedData)
	{
		super(storedData);
	}
}
