package org.dmfs.android.authenticator.secrets;

import android.content.Context;

/**
 * A secret that is kept as the account's password.
 */
public abstract class StoredSecret extends ProtectedSecret
{
	protected StoredSecret()
	{
	}


	protected StoredSecret(Context context, Object... values)
	{
		super(context, values);
	}


	protected StoredSecret(String storedData)
	{
		super(storedData);
	}
}
