/*
 * A next step that points the user at this app's account settings screen for one account, with its
 * heading, description and button label taken from string resources. It is always reported as
 * available.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import caldav.res.StringRes;

import steps.NextStep;

/**
 * Ask the user to check the CalDAV account parameters.
 */
public class EditAccountSettingsNextStep extends NextStep
{
    public EditAccountSettingsNextStep(Context context, Account account)
    {
        super(context, account);
    }


    @Override
    public Intent createIntent()
    {
        Intent intent = new Intent("org.dmfs.caldav.sync.ACCOUNT_SETTINGS");
        // Limiting the intent to this app's own package means only components of this app can
        // resolve the custom action.
        intent.setPackage(mContext.getPackageName());
        // The account given to the constructor travels with the intent under the "account" key.
        intent.putExtra("account", mAccount);

        return intent;
    }


    @Override
    public String title()
    {
        return mContext.getString(StringRes.account_settings_heading);
    }


    @Override
    public String description()
    {
        // The app name is passed as a format argument into the description string.
        return mContext.getString(StringRes.account_settings_description, mContext.getString(StringRes.app_name));
    }


    @Override
    public String buttonText()
    {
        return mContext.getString(StringRes.account_settings_button);
    }


    @Override
    public boolean isAvailable()
    {
        return true;
    }
}
