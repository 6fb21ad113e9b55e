/*
 * Bound service that returns the binder of an AddressBookAuthenticator; onCreate builds the
 * authenticator before any onBind call.
 */
package org.dmfs.android.provider.addressbooks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AddressbookAuthenticationService extends Service
{
    private AddressBookAuthenticator authenticator;


    @Override
    public IBinder onBind(Intent intent)
    {
        return authenticator.getIBinder();
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        authenticator = new AddressBookAuthenticator(this);
    }
}
