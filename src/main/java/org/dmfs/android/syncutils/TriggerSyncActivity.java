/*
 * Activity without a visible screen that turns an android.intent.action.SYNC intent into
 * ContentResolver sync requests, then finishes at once. When the intent carries an account in its
 * "account" extra, only that account is synced. Otherwise every account whose authenticator type
 * is registered by this package is synced. The remaining extras go with each request, with "force"
 * set to true and the activity's own control keys removed.
 */
package org.dmfs.android.syncutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import app.ids.main.ResourceIdGroupK;

import accounts.SyncAuthorities;

/**
 * An Activity that can be used to trigger an immediate sync for any of the application's accounts.
 *
 */
public class TriggerSyncActivity extends PreferenceActivity

{
    /**
     * Triggers an immediate sync for all sync adapters of the given Account.
     */
    private void syncAccount(Account account, Bundle extras, boolean showToast)
    {
        // One request is made per authority returned for the account; an empty result means no
        // request and no toast.
        for (String authority : SyncAuthorities.getAuthorities(account, false))
        {
            ContentResolver.requestSync(account, authority, extras);

            // The toast sits inside the loop, so an account with three authorities shows it three
            // times.
            if (showToast)
            {
                Toast.makeText(this, getString(ResourceIdGroupK.SYNC_REQUESTED, account.name), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Triggers an immediate sync for all accounts of the App.
     */
    private void syncAllAccounts(Bundle extras)
    {
        AccountManager am = AccountManager.get(this);
        String ourOwnPackageName = getPackageName();
        // Collects the authenticator types registered by this package; the capacity of 8 is only a
        // sizing hint.
        Set<String> authTypes = new HashSet<>(8);
        for (AuthenticatorDescription e : am.getAuthenticatorTypes())
        {
            // Authenticators from other packages are skipped, so accounts of their types are never
            // synced here.
            if (!ourOwnPackageName.equals(e.packageName))
            {
                continue;
            }
            authTypes.add(e.type);
        }
        for (Account a : am.getAccounts())
        {
            if (!authTypes.contains(a.type))
            {
                continue;
            }
            // Syncing all accounts never shows a toast, whatever the intent asked for.
            syncAccount(a, extras, false);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        if ("android.intent.action.SYNC".equals(action))
        {
            Bundle extra = intent.getExtras();
            boolean showToast = false;
            Account account = null;

            // With no extras there is also no account, so the branch below syncs all accounts.
            if (extra == null)
            {
                extra = new Bundle();
            }
            else
            {
                account = extra.getParcelable("account");
                // The control keys are removed so they are not passed on to the sync adapters as
                // sync extras.
                extra.remove("account");
                showToast = extra.getBoolean("org.dmfs.SHOW_TOAST", false);
                extra.remove("org.dmfs.SHOW_TOAST");
            }
            // Set on every request, whether one account or all accounts are synced.
            extra.putBoolean("force", true);

            if (account != null)
            {
                syncAccount(account, extra, showToast);
            }
            else
            {
                syncAllAccounts(extra);
            }

        }

        // Finishes for any action, including ones other than SYNC, so the activity never stays on
        // screen.
        finish();
    }

}
