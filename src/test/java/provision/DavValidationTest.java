/*
 * Binds the validation service by its action and calls the returned binder's validate. Each call
 * passes provider settings naming one CalDAV URI and a user and password pair. One test runs
 * against a live Radicale server and checks the returned account, the entry saved to preferences,
 * and the failure for a wrong password. The other test points at a plain HTTP server and expects a
 * failure whose cause says no service was found. Setup idles the main looper after binding so the
 * connection callback fills the binder field before any test body uses it.
 */
package provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.services.delegating.DelegatingValidationService;
import com.taltevel.smoothsetup.utils.AccountResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ProvisioningApiServer;
import documents.AttendeeEntity;
import providerdata.EntityProvider;
import testutil.Radicale;

/**
 * The setup's validation service (com.taltevel.action.VALIDATION_SERVICE) probes the candidate DAV paths of a server.
 */
@RunWith(RobolectricTestRunner.class)
public class DavValidationTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by onServiceConnected, so it stays null until bind() has idled the main looper.
     */
    private DelegatingValidationService.ValidationBinder validation;


    @Before
    public void bind()
    {
        // Must be set before bindService so Robolectric creates the real service and hands its
        // binder to the connection; tearDown clears it so other test classes keep the default.
        System.setProperty("robolectric.bindRealServices", "true");
        app.bindService(new Intent("com.taltevel.action.VALIDATION_SERVICE").setPackage(app.getPackageName()), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The cast holds because the service runs in this process and returns its binder
                // object directly.
                validation = (DelegatingValidationService.ValidationBinder) binder;
            }


            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric delivers onServiceConnected through the main looper; without this idle,
        // validation would still be null when a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }


    @After
    public void tearDown()
    {
        System.clearProperty("robolectric.bindRealServices");
    }


    /**
     * Builds what the validator reads: an entity whose id is also the preferences key checked
     * later, with a single caldav service whose uri is the given server URL.
     */
    private static EntityProvider settings(String serverUrl) throws Exception
    {
        return new EntityProvider(new AttendeeEntity(new JSONObject().put("id", "com.taltevel.api:radicale").put("name", "Radicale")
                .put("services", new org.json.JSONArray().put(new JSONObject().put("service-type", "caldav").put("uri", serverUrl)))));
    }


    /**
     * The anonymous implementation returns the user from a() and the password from b().
     */
    private static ga.p_2 credentials(String user, String password)
    {
        return new ga.p_2()
        {
            @Override
            public CharSequence a()
            {
                return user;
            }


            @Override
            public CharSequence b()
            {
                return password;
            }
        };
    }


    @Test
    public void findsTheServiceRadicaleAnswersAndSavesTheAccount() throws Exception
    {
        try (Radicale radicale = Radicale.start())
        {
            // This succeeds only if validation finds a DAV service at the Radicale URL and
            // authenticates with the server's own credentials.
            AccountResult result = validation.validate(settings(radicale.url()), credentials(radicale.user, radicale.password));
            assertEquals(radicale.user, ((BasicAccount) result.getAccount()).accountId());
            // The validated provider is stored under its id in validated_accounts; with the
            // default "{}", a missing entry fails at getJSONArray instead of with a null.
            String saved = app.getSharedPreferences("validated_accounts", Context.MODE_PRIVATE).getString("com.taltevel.api:radicale", "{}");
            // The first entry of the saved services array must be the same URL that was passed in.
            assertEquals(radicale.url(), new JSONObject(saved).getJSONArray("services").getString(0));

            // refused credentials are the recoverable failure
            Exception e = assertThrows(Exception.class, () -> validation.validate(settings(radicale.url()), credentials(radicale.user, "wrong")));
            // The exception is passed as the message so a failing check shows what was actually
            // thrown.
            assertTrue(String.valueOf(e), e.getCause() instanceof fa.i_2);
        }
    }


    @Test
    public void serverWithoutDavHasNoService() throws Exception
    {
        // ProvisioningApiServer answers HTTP but is not a DAV server, so no candidate path yields
        // a service.
        try (ProvisioningApiServer notDav = new ProvisioningApiServer())
        {
            Exception e = assertThrows(Exception.class, () -> validation.validate(settings(notDav.uri().toString()), credentials("u", "p")));
            // The expected text sits on the cause, so the thrown exception wraps the validator's
            // own failure.
            assertEquals("No service found", e.getCause().getMessage());
        }
    }
}
