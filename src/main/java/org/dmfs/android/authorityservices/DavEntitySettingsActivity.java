/*
 * Edits the settings of one entity through a DataBinder from an AuthorityService. onCreate
 * resolves the settings-manager service for the intent's data uri and adds a DavEntityFragment,
 * and onStart binds to that service. Once connected, the binder loads the data and reports back
 * through onUpdate or onCancel, and the fragment receives the binder either when it attaches or on
 * each update, whichever comes later. onStop saves pending edits and unbinds, and onDestroy closes
 * the binder.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import org.dmfs.android.authorityservices.utils.ActionBarActivity;

import annotation.PersistKey;

import app.sync3.BaseEntityFragment;
import app.sync3.DavEntityFragment;

public class DavEntitySettingsActivity extends ActionBarActivity implements DataBinder.Listener
{

    private static final String TAG = "SyncEntityActivity";
    private Intent serviceIntent;
    /**
     * Set from bindService and onServiceConnected, cleared after unbinding, so onStop unbinds only
     * when a bind succeeded.
     */
    private boolean bound;
    private DataBinder binder;
    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast needs the bound service to return a DataBinder, as AuthorityService.onBind
            // does for the settings-manager action; connect starts loading and results arrive in
            // onUpdate or onCancel.
            binder = (DataBinder) service;
            binder.connect(DavEntitySettingsActivity.this);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the binder reference is cleared, so bound still makes onStop unbind.
            binder = null;
        }
    };

    /**
     * Keys match the extras that startSettings puts; both hints go to the fragment on first
     * creation.
     */
    @PersistKey(key = "org.dmfs.COLOR_HINT")
    private Integer mInitialColor;
    @PersistKey(key = "org.dmfs.TITLE_HINT")
    private String mInitialTitle;

    private BaseEntityFragment settingsFragment;


    /**
     * Launches the editor with ACTION_EDIT, a category built from the account type, and the same
     * calendar MIME rule as buildServiceIntent. NEW_TASK lets callers start it from a non-activity
     * context.
     */
    public static void startSettings(Context context, Account account, Uri parentUri, String title, Integer color)
    {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.addCategory("org.dmfs.intent.category." + account.type);
        if (!"com.android.calendar".equals(parentUri.getAuthority()))
        {
            intent.setData(parentUri);
        }
        else
        {
            // items of the calendar provider get an explicit MIME type
            intent.setDataAndType(parentUri, "vnd.android.cursor.item/vnd.org.dmfs.calendar");
        }
        intent.putExtra("org.dmfs.COLOR_HINT", color);
        intent.putExtra("org.dmfs.TITLE_HINT", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    @Override
    public void G(Fragment fragment)
    {
        super.G(fragment);
        // Covers a fragment that arrives after the binder is connected; onUpdate covers the
        // opposite order.
        if (fragment instanceof BaseEntityFragment)
        {
            settingsFragment = (BaseEntityFragment) fragment;
            if (binder != null)
            {
                settingsFragment.setAuthorityService(binder);
            }
        }
    }

    @Override
    public void onCancel()
    {
        // Called when the binder receives a null cursor, so the editor closes with
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Uri parentUri = getIntent().getData();

        // With no data uri serviceIntent stays null. buildServiceIntent also returns null when no
        // service matches, and throws SecurityException when more than one matches.
        if (parentUri != null)
        {
            serviceIntent = AuthorityService.buildServiceIntent(this, "org.dmfs.action.SETTINGS_MANAGER", parentUri);
        }

        if(serviceIntent == null){
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // setData clears any MIME type that buildServiceIntent set; the component is already
        // explicit, and onBind reads only the data uri.
        serviceIntent.setData(parentUri);

        if (savedInstanceState == null)
        {
            // The tag is the fragment's simple class name, and a recreated activity keeps its
            // restored fragment.
            settingsFragment = DavEntityFragment.newInstance(mInitialTitle, mInitialColor);
            C().m()
                    .q(android.R.id.content, settingsFragment, settingsFragment.getClass().getSimpleName())
                    .h();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (binder != null)
        {
            // Runs after onStop has saved and unbound; the binder reference itself is kept until
            // now.
            binder.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            setResult(RESULT_OK);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // bind to Service
        bound = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (binder != null)
        {
            // Saving comes before unbinding so edits are written each time the activity stops; an
            // exception is printed and swallowed so the unbind still happens.
            try
            {
                binder.save();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (bound)
        {
            unbindService(connection);
            bound = false;
        }
    }

    @Override
    public void onUpdate()
    {
        if (settingsFragment != null)
        {
            // Runs each time some handler reports a changed value, handing the binder to the
            // fragment again so it can re-read it.
            settingsFragment.setAuthorityService(binder);
        }
    }
}
