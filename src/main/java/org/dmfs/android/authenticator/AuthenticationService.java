/*
 * Android service that exposes an account authenticator: onCreate builds the AuthenticatorBinder
 * once, and each onBind call hands its IBinder to the client binding to the service.
 */
package org.dmfs.android.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import auth.AuthenticatorBinder;

public class AuthenticationService extends Service
{

    private AuthenticatorBinder authenticator;


    @Override
    public IBinder onBind(Intent intent)
    {
        return authenticator.getIBinder();
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        authenticator = new AuthenticatorBinder(this);
    }

}
