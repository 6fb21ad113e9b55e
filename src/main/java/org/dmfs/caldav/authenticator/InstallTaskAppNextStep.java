/*
 * A next step that offers to open a task app's download page, given by a URL string resource. It
 * is offered only while AuthenticatorActivity.getOpenTasksAuthorities finds no authorities for
 * this context.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import caldav.res.StringRes;

import steps.NextStep;

/**
 * Ask the user to install a task app.
 */
public class InstallTaskAppNextStep extends NextStep
{

    public InstallTaskAppNextStep(Context context, Account account)
    {
        super(context, account);
    }


    @Override
    public Intent createIntent()
    {
        // The URL comes from a string resource and is handed to ACTION_VIEW, so any app that
        // handles that URI can open it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(StringRes.task_app_url)));
    }


    @Override
    public String title()
    {
        return mContext.getString(StringRes.install_task_app_heading);
    }


    @Override
    public String description()
    {
        return mContext.getString(StringRes.install_task_app_description, mContext.getString(StringRes.app_name));
    }


    @Override
    public String buttonText()
    {
        return mContext.getString(StringRes.install_task_app_button);
    }


    @Override
    public boolean isAvailable()
    {
        // A size of zero makes the step available; once any authority is found it is no longer
        // offered.
        return AuthenticatorActivity.getOpenTasksAuthorities(mContext).size() == 0;
    }
}
