package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import caldav.res.StringRes;

import nextsteps.NextStep;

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
    public Intent getActionIntent()
    {
        // This step provides no action intent and no heading, only a description and a button
        // label.
        return null;
    }


    @Override
    public String getHeading()
    {
        return null;
    }


    @Override
    public String getDescription()
    {
        return mContext.getString(StringRes.calendar_selection_description);
    }


    @Override
    public String getButtonLabel()
    {
        return mContext.getString(StringRes.calendar_selection_button);
    }


    @Override
    public boolean isSkippable()
    {
        // This step may always be skipped.
        return true;
    }

}
