/*
 * Shows the sync settings of one account in an AccountSyncFragment built from the persisted
 * mAccount, placed in the fragment container. The home item finishes with RESULT_OK, and every
 * permission result rebuilds the fragment.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import org.dmfs.android.authorityservices.utils.ActionBarActivity;

import annotation.PersistKey;

import app.sync3.AccountSyncFragment;

import app.ids.main.IdRes;
import app.ids.main.LayoutRes;

public class AuthoritiesViewActivity extends ActionBarActivity
{
    /**
     * Must be non-null by the time onCreate runs, because its name is read there without a check.
     */
    @PersistKey(key = "account")
    private Account mAccount;

    /**
     * Set in onCreate; onRequestPermissionsResult relies on it already being assigned.
     */
    private FragmentManager fragmentManager;

    @TargetApi(value = 11)
    private void enableHomeUp()
    {
        L().m(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.authoritiesView);

        fragmentManager = C();

        // A new fragment is built only on first creation, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null)
        {
            AccountSyncFragment fragment = AccountSyncFragment.newInstance(mAccount);
            fragmentManager.m().p(IdRes.fragmentContainer, fragment).h();
        }

        T((Toolbar) findViewById(IdRes.toolbar));
        enableHomeUp();
        L().s(mAccount.name);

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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Runs for any request code and any grant result, so the new fragment is built after every
        // permission answer.
        AccountSyncFragment fragment = AccountSyncFragment.newInstance(mAccount);
        fragmentManager.m().p(IdRes.fragmentContainer, fragment).h();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
