package auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The account authenticator for API levels below 14: these have no client certificates, so new accounts are set up with user name and password
 * right away.
 */
public class LegacyAuthenticatorBinder extends AuthenticatorBinder
{
	public LegacyAuthenticatorBinder(Context context)
	{
		super(context);
	}


	@Override
	protected Intent setupIntent()
	{
		Intent intent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", Uri.parse("password:"));
		intent.setPackage(context.getPackageName());
		return intent;
	}
}
