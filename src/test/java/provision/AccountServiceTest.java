/*
 * Provisions one account with the job from AccountUpdateJobTest, then binds the app's account
 * service by its action and asks it for that account's server. The job runs against a local
 * provisioning API that serves one provider and one account. That API is closed before the bind,
 * so the service answers from what the job stored. bindRealServices makes Robolectric create the
 * real service on bind, and tearDown clears the property again.
 */
package provision;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.taltevel.auerswald.R;
import com.taltevel.smoothsetup.model.BasicAccount;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ProvisioningApiServer;
import remote.AccountService;

/**
 * A client binds the account service (com.taltevel.action.ACCOUNT_SERVICE) and asks it for an account's server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();


    @After
    public void tearDown()
    {
        System.clearProperty("robolectric.bindRealServices");
    }


    @Test
    public void boundServiceAnswersTheAccountsServerUrl() throws Exception
    {
        System.setProperty("robolectric.bindRealServices", "true");
        AccountUpdateJobTest.registerSyncAdapter(app);
        try (ProvisioningApiServer api = new ProvisioningApiServer())
        {
            api.put("providers", AccountUpdateJobTest.PROVIDERS);
            api.put("accounts", AccountUpdateJobTest.ONE_ACCOUNT);
            // Points the job at the local API through the api_base_url preference. commit() writes
            // it before the job runs.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_base_url", api.uri().toString()).commit();
            AccountUpdateJobTest.runJob();
        }

        // A one-element array lets the anonymous connection hand the interface out.
        final AccountService[] service = new AccountService[1];
        app.bindService(new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(app.getPackageName()), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                service[0] = AccountService.Stub.asInterface(binder);
            }


            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling the main looper delivers onServiceConnected. Until then, service[0] is null.
        shadowOf(Looper.getMainLooper()).idle();

        BasicAccount account = service[0].account(new Account("alice@example.com", app.getString(R.string.account_type)));
        assertEquals("alice@example.com", account.accountId());
        // The URL is the caldav service uri of the PROVIDERS entry whose id matches the account's
        // authority.
        assertEquals("http://127.0.0.1:5232/alice/", account.provider().servers().next().uri().toString());
    }
}
