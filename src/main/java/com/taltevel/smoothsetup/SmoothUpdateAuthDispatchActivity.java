package com.taltevel.smoothsetup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

/**
 * Started from the notice of a failed sign-in (extra "account"): hands on to the account's authenticator, which asks
 * the user for new credentials of the account (its auth token type is the account's user data "authtoken_type"), then
 * finishes.
 */
public final class SmoothUpdateAuthDispatchActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Account account = getIntent().getParcelableExtra("account");
        if (account == null)
        {
            finish();
            return;
        }
        AccountManager accountManager = AccountManager.get(this);
        accountManager.updateCredentials(account, accountManager.getUserData(account, "authtoken_type"), null, this, result -> finish(), null);
    }
}
