package testutil;

import android.accounts.IAccountAuthenticatorResponse;
import android.os.Bundle;


/**
 * The account manager's side of a call to the app's account authenticator: keeps the authenticator's answer, or its error.
 */
public class AuthenticatorResponse extends IAccountAuthenticatorResponse.Stub
{
	public Bundle result;
	public String error;


	@Override
	public void onResult(Bundle value)
	{
		result = value;
	}


	@Override
	public void onRequestContinued()
	{
	}


	@Override
	public void onError(int errorCode, String errorMessage)
	{
		error = errorMessage;
	}
}
