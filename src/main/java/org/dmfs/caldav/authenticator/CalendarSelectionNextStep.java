/*
 * A next step that supplies only a description and a button label, both read from string
 * resources; it builds no intent, has no title and reports itself available for every account.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import caldav.res.StringRes;

import steps.NextStep;

/**
 * Tell the user that a calendar could be selected now.
 */
public class CalendarSelectionNextStep extends NextStep
{
    public CalendarSelectionNextStep(Context context, Account account)
    {
        super(context, account);
    }


    @Override
    public Intent createIntent()
    {
        return null;
    }


    @Override
    public String title()
    {
        return null;
    }


    @Override
    public String description()
    {
        return mContext.getString(StringRes.calendar_selection_description);
    }


    @Override
    public String buttonText()
    {
        return mContext.getString(StringRes.calendar_selection_button);
    }


    @Override
    public boolean isAvailable()
    {
        // Availability depends on neither the context nor the account, unlike steps that check
        // installed apps.
        return true;
    }

}
