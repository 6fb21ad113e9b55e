/*
 * Runs AccountUpdateService's job against a local provisioning API and checks which accounts of
 * the app's type it adds and removes. setUp serves PROVIDERS, registers the calendar sync adapter
 * type, and stores the API's URL in the api_base_url preference. Each test then sets the accounts
 * answer and calls runJob, which starts the job and waits until it reports it is finished.
 * AccountServiceTest reuses the static constants and helpers.
 */
package provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SyncAdapterType;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.taltevel.auerswald.AccountUpdateService;
import com.taltevel.auerswald.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import apiserver.ProvisioningApiServer;

/**
 * The provisioning job, run as JobScheduler runs it, against the stand-in provider API.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountUpdateJobTest
{
    /**
     * One provider whose id equals the authority the account below names, covering example.com
     * with a single caldav service.
     */
    static final String PROVIDERS = "[{\"id\": \"com.taltevel.api:example\", \"name\": \"Example\", \"domains\": [\"example.com\"],"
            + " \"services\": [{\"service-type\": \"caldav\", \"name\": \"Calendar\", \"uri\": \"http://127.0.0.1:5232/alice/\"}]}]";
    /**
     * One account of that provider, with its login and a calendar setting whose readonly is the
     * string "true".
     */
    static final String ONE_ACCOUNT = "[{\"name\": \"alice@example.com\", \"authority\": \"com.taltevel.api:example\","
            + " \"username\": \"alice\", \"password\": \"secret\", \"settings\": {\"calendar\": {\"service-type\": \"caldav\", \"readonly\": \"true\"}}}]";

    private final Application app = RuntimeEnvironment.getApplication();
    private ProvisioningApiServer api;


    @Before
    public void setUp() throws Exception
    {
        System.setProperty("robolectric.bindRealServices", "true");
        registerSyncAdapter(app);
        api = new ProvisioningApiServer();
        api.put("providers", PROVIDERS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_base_url", api.uri().toString()).commit();
    }


    @After
    public void tearDown()
    {
        api.close();
        System.clearProperty("robolectric.bindRealServices");
    }


    @Test
    public void jobCreatesProvisionedAccountAndRemovesItWhenItsSpecIsGone() throws Exception
    {
        AccountManager accountManager = AccountManager.get(app);
        Account unmanaged = new Account("bob@example.com", app.getString(R.string.account_type));
        // Added directly, without provisioned user data, so the job has to tell it apart from the
        // accounts it provisions.
        accountManager.addAccountExplicitly(unmanaged, "pw", null);

        api.put("accounts", ONE_ACCOUNT);
        runJob();
        Account alice = new Account("alice@example.com", app.getString(R.string.account_type));
        // The job marks the accounts it creates as provisioned and records the provider id from
        // the account's authority.
        assertEquals("true", accountManager.getUserData(alice, "com.taltevel/provisioned"));
        assertEquals("com.taltevel.api:example", accountManager.getUserData(alice, "provider_id"));
        // The readonly calendar setting ends up as com.android.calendar/read-only user data.
        assertEquals("true", accountManager.getUserData(alice, "com.android.calendar/read-only"));

        // An empty list specifies no accounts, so the second run removes alice.
        api.put("accounts", "[]");
        runJob();
        Account[] accounts = accountManager.getAccountsByType(app.getString(R.string.account_type));
        // the provisioned account is gone, the one added otherwise stays
        assertEquals(1, accounts.length);
        assertEquals(unmanaged, accounts[0]);
    }


    @Test
    public void failingApiRemovesNothing() throws Exception
    {
        api.put("accounts", ONE_ACCOUNT);
        runJob();
        // With a null accounts answer, the second run meets a failing API, and the account from
        // the first run must survive it.
        api.put("accounts", null);
        runJob();
        assertEquals(1, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).length);
    }


    /**
     * The sync framework's part: it knows the app's calendar sync adapter from the manifest.
     */
    static void registerSyncAdapter(Application app)
    {
        // The two flags mark the adapter as user-visible and as supporting uploads.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.android.calendar", app.getString(R.string.account_type), true, true) });
    }


    /**
     * Starts the job service as JobScheduler does and runs the main looper until the job tells it is finished.
     */
    static void runJob() throws InterruptedException
    {
        ServiceController<AccountUpdateService> controller = Robolectric.buildService(AccountUpdateService.class).create();
        AccountUpdateService job = controller.get();
        // onStartJob gets no job parameters here. Returning true means the work goes on in the
        // background and ends with jobFinished.
        assertTrue(job.onStartJob(null));
        // Polls for up to 30 s, idling the main looper so work the job posts there can run, until
        // the shadow records jobFinished.
        long end = System.currentTimeMillis() + 30000;
        while (!shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("job did not finish", shadowOf(job).getIsJobFinished());
        // Destroying the service after each run means the next runJob creates a fresh one.
        controller.destroy();
    }
}
