/*
 * Runs account setup. A provider list is shown first, and onProviderSelected replaces it with a
 * login fragment. onAuthData then runs discovery on a worker thread through the bound
 * DiscoveryService. When discovery reports back through onResult, the progress dialog is closed
 * and an authenticator setup or create intent limited to this package is started; an OK result
 * from it finishes the activity. onAuthData depends on the service connection, because service
 * stays null until onServiceConnected runs and becomes null again after a disconnect.
 */
package org.dmfs.android.asd;

import android.accounts.AuthenticatorException;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import auth.AuthTokenException;
import app.discovery.AuthCallback;
import app.discovery.AuthFuture;
import app.discovery.Discoverer;
import app.discovery.DiscoveryBinder;
import app.discovery.LoginFragment;
import app.discovery.LoginInfo;
import app.discovery.ProviderCallback;
import app.discovery.ProviderListFragment;
import app.ids.main.DrawableIds;
import app.ids.main.IdRes;
import app.ids.main.LayoutRes;
import app.provider.Handler2;

/**
 * Simple Activity that displays an authenticator login form.
 *
 */
public class SetupActivity extends AppCompatActivity implements AuthCallback, ProviderCallback, Handler2.Listener
{
    /**
     * Set by the service connection; it is null before the service connects and after a
     * disconnect.
     */
    private Discoverer service;
    /**
     * Set from the result of bindService; guards unbindService in onDestroy.
     */
    private boolean bound = false;
    private LoginInfo account;

    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService)
        {
            // The cast holds because DiscoveryService.onBind returns a DiscoveryBinder whose
            // getService yields the service itself.
            service = ((DiscoveryBinder) boundService).getService();
            bound = true;
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the reference is cleared here; bound keeps its value.
            service = null;
        }
    };


    @Override
    public void startSetup(AuthFuture authFuture, Uri url)
    {
        Intent intent;
        // A caldavs URI built from a domain selects the SETUP_ACCOUNT action on that URI; a null
        // URL falls back to CREATE_ACCOUNT with a plain password: URI.
        if (url != null)
        {
            intent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", url);
        }
        else
        {
            intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
        }

        // Only a future that has already completed is read, so get() returns without waiting; if
        // it fails, the intent simply carries no secret.
        if (authFuture != null && authFuture.isDone())
        {
            // set the secret
            try
            {
                LoginInfo loginInfo = authFuture.get();
                intent.putExtra("auth_secret", loginInfo.secret);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }
        }

        // restrict the intent to this package
        intent.setPackage(getPackageName());
        // Request code 0 is the only one used, and onActivityResult does not check it.
        startActivityForResult(intent, 0);
    }


    /**
     * Shows the progress dialog and runs discovery on the thread pool. When no handler reports the
     * work as done, discover calls onResult itself, and onResult dismisses the dialog and starts
     * setup.
     */
    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void onAuthData(final AuthFuture authFuture)
    {
        // show a progress dialog
        showDialog(1);

        new AsyncTask<Void, Void, Void>()
        {
            // Written on the worker thread and read in onPostExecute; AsyncTask makes the write
            // visible there.
            private boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    // Waits for the login data before discovery; discover then reads the same
                    // future with a 30 second limit.
                    account = authFuture.get();
                    // Needs a connected service. discover can call onResult on this activity from
                    // this worker thread.
                    service.discover(authFuture, SetupActivity.this);
                    // Reached only if discover returns normally; each checked exception caught
                    // below leaves this false, so onPostExecute closes the dialog.
                    succeeded = true;
                }
                catch (final AuthenticatorException e)
                {
                    e.printStackTrace();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                catch (ExecutionException e)
                {
                    e.printStackTrace();
                }
                catch (TimeoutException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (AuthTokenException e)
                {
                    e.printStackTrace();
                }
                return null;
            }


            // Results arrive through onResult; on failure only the progress dialog is closed.
            @Override
            protected void onPostExecute(Void aVoid)
            {
                if (!succeeded)
                {
                    try
                    {
                        dismissDialog(1);
                    }
                    catch (Exception e)
                    {
                        // the dialog may not be open, so errors are ignored
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onResult(AuthFuture authFuture)
    {
        try
        {
            dismissDialog(1);
        }
        catch (Exception e)
        {
            // the dialog may not be open, so errors are ignored
        }

        try
        {
            // usually get() should return immediately at this point
            LoginInfo loginInfo = authFuture.get();
            // getDomain takes the text after the first @ only when that text is not empty and the
            // address contains a dot. That text then becomes the host of a caldavs URI; otherwise
            // getDomain returns null and setup runs without a URL.
            String domain = service.getDomain(loginInfo.email);
            startSetup(authFuture, !TextUtils.isEmpty(domain) ? Uri.parse("caldavs://" + domain) : null);
        }
        catch (InterruptedException e)
        {
            // Without login data no domain is known, so setup falls back to the create action.
            startSetup(authFuture, null);
        }
        catch (ExecutionException e)
        {
            startSetup(authFuture, null);
        }
    }


    @Override
    public void onProviderSelected(String provider)
    {
        // open the login fragment
        getSupportFragmentManager()
            .beginTransaction()
            .setCustomAnimations(DrawableIds.RES_ID_1, DrawableIds.RES_ID_2, DrawableIds.RES_ID_3, DrawableIds.RES_ID_4)
            .replace(IdRes.fragmentContainer, new LoginFragment().withProvider(provider))
            .addToBackStack("auth")
            .commit();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other result, including a cancel, leaves this activity open.
        if (resultCode == RESULT_OK)
        {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_setup);

        // Runs only on a fresh start; after recreation the fragment manager restores the existing
        // fragments.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(IdRes.fragmentContainer, new ProviderListFragment()).commit();
        }

        // bind the discovery service
        bound = bindService(new Intent(this, DiscoveryService.class), connection, BIND_AUTO_CREATE);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Id 1 is the progress dialog that onAuthData shows and that onResult or a failed task
            // dismisses; the user cannot cancel it.
            case 1:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("Please wait");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                return dialog;
        }

        // Any other id gets no dialog.
        return null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unbind only if bindService succeeded; the binding stays until unbound, even after a
        // disconnect.
        if (bound)
        {
            // don't leak the service
            unbindService(connection);
        }
    }
}
