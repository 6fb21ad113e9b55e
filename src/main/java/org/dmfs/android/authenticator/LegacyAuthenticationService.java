/*
 * Same binding pattern as the main authentication service, but backed by
 * LegacyAuthenticatorBinder: it is created in onCreate and its IBinder is returned from every
 * onBind.
 */
package org.dmfs.android.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import auth.LegacyAuthenticatorBinder;

public class LegacyAuthenticationService extends Service
{
	private LegacyAuthenticatorBinder authenticator;


	@Override
	public IBinder onBind(Intent intent)
	{
		return authenticator.getIBinder();
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		authenticator = new LegacyAuthenticatorBinder(this);
	}

}
